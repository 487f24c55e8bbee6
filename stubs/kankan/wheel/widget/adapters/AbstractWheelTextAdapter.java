/*
 * Small working replacement for the kankan wheel widget, which no registry serves: the items a
 * WheelView shows, as text of a given size (sp).
 */
package kankan.wheel.widget.adapters;

public abstract class AbstractWheelTextAdapter {
    private int textSize = 24;

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);
}
