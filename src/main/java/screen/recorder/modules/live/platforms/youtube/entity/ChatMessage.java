package screen.recorder.modules.live.platforms.youtube.entity;

/**
 * One live chat message as shown in the chat window. The flags are 1 or 0.
 */
public class ChatMessage {
    public String authorName;
    public String authorImageUrl;
    public String messageText;
    public int authorType;
    public int isOwner;
    public int isModerator;
    public int isSponsor;
}
