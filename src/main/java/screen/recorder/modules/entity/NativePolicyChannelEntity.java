/*
 * Pairs a string id with its list of publisher policy entries.
 */
package screen.recorder.modules.entity;

import java.util.List;

public class NativePolicyChannelEntity {
    public String id;
    public List<NativePolicyPublisherEntity> entities;
}
