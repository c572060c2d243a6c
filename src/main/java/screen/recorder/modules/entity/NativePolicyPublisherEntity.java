/*
 * An empty demand string plus four flags, all true by default.
 */
package screen.recorder.modules.entity;

public class NativePolicyPublisherEntity {
    public String demand = "";
    public boolean gp = true;
    public boolean ad = true;
    public boolean app = true;
    public boolean thr = true;
}
