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
            // The union starts from the first child's bounds, so only the children are covered.
            // An empty group gives 0 by 0 at the origin.
            Rectangle union = null;
            for(PageElement child: children){
                if(union == null){
                    union = child.getBounds().getBounds();
                    continue;
                }
                Rectangle2D.union(union, child.getBounds(), union);
            }
            return union == null ? new Rectangle() : union;
        }
}
