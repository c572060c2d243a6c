/*
 * Holds fixed storyboard XML fragments and one parser for timed subtitle lines. The fragments nest
 * by tab depth: a track at one tab, its effects at two and each param at three, each with a
 * matching footer, inside a header that fixes a 720 by 1280 scene. toEntryList turns raw lines
 * into a list of one-entry maps keyed by start time.
 */
package com.dalnotro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Storyboard XML pieces the caption generator joins, and the parser of its subtitle lines. */
public class CaptionTemplates {
    public static final String moveAnimation = "move";
    public static final String scaleAnimation = "scale";

    public static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<storyboard sceneWidth=\"720\" sceneHeight=\"1280\">\n";
    public static final String xmlFooter = "</storyboard>\n";
    public static final String captionTemplate = "\t<track type=\"text\" text=\"placeholder\" height=\"60\" fontFamily=\"\" color=\"1,1,1,1\""
            + " clipStart=\"0\" clipDuration=\"3600000\" posX=\"0\" posY=\"0\">\n";
    public static final String captionFooter = "\t</track>\n";
    public static final String animationHeader = "\t\t<effect name=\"transform\">\n";
    public static final String animationFooter = "\t\t</effect>\n";
    public static final String opacityKeysHeader = "\t\t\t<param name=\"opacity\">\n";
    public static final String transXKeysHeader = "\t\t\t<param name=\"transX\">\n";
    public static final String transYKeysHeader = "\t\t\t<param name=\"transY\">\n";
    public static final String rotationKeysHeader = "\t\t\t<param name=\"rotationZ\">\n";
    public static final String scaleXKeysHeader = "\t\t\t<param name=\"scaleX\">\n";
    public static final String scaleYKeysHeader = "\t\t\t<param name=\"scaleY\">\n";
    public static final String keysFooter = "\t\t\t</param>\n";
    public static final String firstStyleEffect = "\t\t<effect name=\"shadow\"><param name=\"offset\" value=\"3\"/></effect>\n";
    public static final String secondStyleEffect = "\t\t<effect name=\"outline\"><param name=\"width\" value=\"2\"/></effect>\n";
    public static final String thirdStyleEffect = "\t\t<effect name=\"glow\"><param name=\"radius\" value=\"4\"/></effect>\n";

    /**
     * Turns subtitle lines of the form "startMs:text" into one single-entry map (start time to text) per line, in
     * order. A line without a numeric start is skipped.
     */
    public static List toEntryList(ArrayList file) {
        List<Map<Long, String>> entries = new ArrayList<>();
        // A null list gives an empty result rather than null.
        if (file == null) {
            return entries;
        }
        for (Object item : file) {
            // String.valueOf turns a null item into the text null, which has no colon and is then
            // skipped.
            String line = String.valueOf(item);
            int split = line.indexOf(':');
            try {
                Map<Long, String> entry = new HashMap<>();
                // The part before the first colon is trimmed and parsed, and the rest is kept
                // untouched, so 1500: Hi gives key 1500 with text starting at the space, and
                // 2000:a:b gives 2000 with a:b. Without a colon the start is the empty string,
                // which fails to parse, so the line is dropped.
                entry.put(Long.parseLong(line.substring(0, Math.max(split, 0)).trim()), line.substring(split + 1));
                entries.add(entry);
            } catch (NumberFormatException e) {
                // not a subtitle line
            }
        }
        return entries;
    }
}
