/*
 * Abstract page element that adds no state or behaviour of its own.
 */
package seltato;

public abstract class ContentElement extends PageElement {

    public ContentElement() {
        super();
    }
}
