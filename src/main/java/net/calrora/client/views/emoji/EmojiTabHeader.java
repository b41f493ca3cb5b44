/*
 * A category tab icon given two click images in off, on order; it reports selected when image
 * index 1 is showing, and the two setters pass index 0 or 1 to makeClick.
 */
package net.calrora.client.views.emoji;

import net.calrora.client.utils.viewers.buttons.imagebutton.ImageButton;

public class EmojiTabHeader extends ImageButton {
    
    private final String category;

    public String getCategory() {
        return category;
    }
    
    public boolean isSelected(){
        return getSelectedImage() == 1;
    }
    public void unselectedButton() {
        super.makeClick(0);
    }
    
    public void setSelectedButton() {  
        super.makeClick(1);
    }
    
    public EmojiTabHeader(String category, String[] images) {
        super();
        this.category = category;
        super.setClickImages(images);
        super.setBackgroundColor("transparent");
    }
}
