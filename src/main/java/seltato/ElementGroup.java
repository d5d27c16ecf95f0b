package seltato;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class ElementGroup extends PageElement {
    private List<PageElement> children;

    public ElementGroup(){
        super();
        this.children = new ArrayList<>();
    }

        @Override
        public Rectangle getBounds(){
            // The union starts from an empty rectangle at 0,0, so the result always contains the
            // origin. An empty group gives 0 by 0 at the origin.
            Rectangle union = new Rectangle();
            for(PageElement child: children){
                Rectangle2D.union(union, child.getBounds(), union);
            }
            return union;
        }
}
