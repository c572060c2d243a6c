/*
 * Four integer channel fields, each defaulting to 120.
 */
package screen.recorder.modules.entity;

public class ChannelPolicyEntity {
    public int gp = 120;
    public int ad = 120;
    public int app = 120;
    public int thr = 120;
}
