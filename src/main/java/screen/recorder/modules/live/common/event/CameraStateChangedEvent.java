package screen.recorder.modules.live.common.event;

/** Posted when the floating camera preview opens or closes. */
public class CameraStateChangedEvent {
}
