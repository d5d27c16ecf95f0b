/*
 * Stacks four image buttons vertically at a fixed width, each button's height coming from the
 * app's button size settings, then places that block relative to the panel height. Only the last
 * three buttons are registered as selectable, under indices 0 to 2.
 */
package seltato;

public class SideMenuPanel extends BasePanel2 {
   private ImageLabel firstButton;
   private ImageLabel secondButton;
   private ImageLabel thirdButton;
   private ImageLabel fourthButton;

   protected SideMenuPanel() {
      super(0, false, false);
   }

   @Override
   public void initLayout() {
      super.initLayout();
      this.setLayout(null);
      // The panel never gets shorter than 450, even when the app panel is.
      this.setSize(206, Math.max(this.getApp().getPanelHeight(), 450));
      ButtonSizes btnSizes = this.getApp().getUi().getButtonSizes();
      ButtonFactory btnF = this.getApp().getUi().getButtonFactory();
      int h = btnSizes.getFirstHeight();
      // y sums the button heights so each button starts where the previous one ends, and its final
      // value becomes the content height.
      int y = 0;
      // The first button has no second image and is never registered below.
      this.firstButton = btnF.createButton("gfx/n_ver_1_off.gif", null, null, 0, getString(91000051), 166, h);
      this.firstButton.setBounds(0, y, 166, h);
      this.contentPanel.add(this.firstButton);
      y += h;
      h = btnSizes.getSecondHeight();
      this.secondButton = btnF.createButton("gfx/n_ver_2_off.gif", "gfx/n_ver_2_on.gif", null, 1, "1." + getString(91000052), 166, h);
      this.secondButton.setBounds(0, y, 166, h);
      this.contentPanel.add(this.secondButton);
      y += h;
      h = btnSizes.getThirdHeight();
      this.thirdButton = btnF.createButton("gfx/n_ver_3_off.gif", "gfx/n_ver_3_on.gif", null, 1, "2." + getString(91000053), 166, h);
      this.thirdButton.setBounds(0, y, 166, h);
      this.contentPanel.add(this.thirdButton);
      y += h;
      h = btnSizes.getFourthHeight();
      this.fourthButton = btnF.createButton("gfx/n_ver_4_off.gif", "gfx/n_ver_4_on.gif", null, 2, "3." + getString(91000054), 166, h);
      this.fourthButton.setBounds(0, y, 166, h);
      this.contentPanel.add(this.fourthButton);
      y += h;
      // For example, with a panel height of 600 the offset is 404, and layout starts at 414.
      int contentOffset = this.getApp().getPanelHeight() - 196;
      this.contentHeight = y;
      this.layoutContent(contentOffset + 10, y, true);
      // register the selectable buttons by index
      this.registerButton(0, this.secondButton);
      this.registerButton(1, this.thirdButton);
      this.registerButton(2, this.fourthButton);
   }
}
