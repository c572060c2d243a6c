/*
 * Wrapper holding a list of per-channel native policy entries.
 */
package screen.recorder.modules.entity;

import java.util.List;

public class NativePolicyChannelData {
    public List<NativePolicyChannelEntity> entities;
}
