/*
 * An abstract holder for one public text field, with no behaviour.
 */
package ccc71.at.views;

public abstract class LabelItem {

    public String text;

}
