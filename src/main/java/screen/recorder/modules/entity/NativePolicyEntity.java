/*
 * Switches for an id's title, description, main image and icon, all on by default.
 */
package screen.recorder.modules.entity;

public class NativePolicyEntity {
    public String id;
    public boolean title_enable = true;
    public boolean description_enable = true;

    public boolean main_image_enable = true;
    public boolean icon_image_enable = true;
}
