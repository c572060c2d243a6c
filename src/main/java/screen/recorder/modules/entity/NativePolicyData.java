/*
 * Wrapper holding the list of native policy entities.
 */
package screen.recorder.modules.entity;

import java.util.List;

public class NativePolicyData {
    public List<NativePolicyEntity> entities;
}
