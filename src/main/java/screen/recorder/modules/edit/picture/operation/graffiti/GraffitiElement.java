/*
 * Empty marker interface; GraffitiSelectableItem implements it and adds no members here.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

public interface GraffitiElement{

}
