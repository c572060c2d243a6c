/*
 * A sticker item whose bitmap is rendered from text. render sets up the paint, splits the text on
 * newlines and wraps lines wider than maxWidth. It then sizes a transparent bitmap to the widest
 * line and the number of lines, draws each line into it and recomputes the geometry. The setters
 * only store values, so update must be called before a new color, font or text shows.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextItem extends StickerItem {

  private String text;
  private String fontName;
  private int textSize = 90;
  private int textColor = Color.BLACK;
  private boolean bold = false;
  private boolean italic = false;
  /**
   * Pixel width above which a line is wrapped; -1 turns wrapping off.
   */
  private int maxWidth = -1;
  Paint textPaint = new Paint();
  private Context context;

  public TextItem() {
    super();
  }

  public TextItem(Context context, String text, int width, int offsetX, int offsetY, Bitmap scaleBitmap, Bitmap rotateBitmap) {
    super(text);
    this.context = context;
    this.text = text;
    this.maxWidth = width;
    position.x = offsetX;
    position.y = offsetY;
    this.scaleBitmap = scaleBitmap;
    this.rotateBitmap = rotateBitmap;
    render();
  }

  // inserts a line break whenever the weighted length reaches width (wide chars count twice)
  private String wrapText(String s, int width) {
    char[] cs = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    int leng = 0;
    for(int i = 0; i < cs.length; i++) {
      // Chars below 255 weigh 1 and all others weigh 2; example: "abcdef" with width 3 becomes
      // abc, a break, def and a break, and the trailing break yields no empty line once split.
      int charVal = cs[i] < 255 ? 1 : 2;

      leng = leng + charVal;
      sb.append(cs[i]);
      // If width is 0, this is true after every character, so each character gets its own line.
      if(leng >= width) {
        sb.append("\n");
        leng = 0;
      }
    }
    return sb.toString();
  }

  private String[] wrapLines(String[] textLines) {
    // A null result tells render to keep the unwrapped lines.
    if (maxWidth == -1 || textLines == null) return null;
    if (textLines.length <= 0) return null;
    try {
      Rect bounds = new Rect();
      List<String> result = new ArrayList<>();
      for (String line : textLines) {
        textPaint.getTextBounds(line, 0, line.length(), bounds);
        int textWidth = bounds.width();
        if (textWidth > maxWidth) {
          // The number of pieces is textWidth / maxWidth rounded up, and the line is cut by
          // character count, not pixels: a 1000px line of 30 chars with maxWidth 400 needs 3
          // pieces of about 10 chars each.
          int lines = (textWidth % maxWidth == 0) ? (textWidth/maxWidth) : (textWidth/maxWidth + 1);
          String wrapped = wrapText(line, line.length()/lines);
          result.addAll(Arrays.asList(wrapped.split("\n")));
        } else {
          result.add(line);
        }
      }
      return result.toArray(new String[result.size()]);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public void setColor(int color) {
    textColor = color;
  }

  public void setFontName(final String font) {
    this.fontName = font;
  }

  public void setText(final String text) {
    this.text = text;
  }

  public void render() {

    textPaint.setAntiAlias(true);
    textPaint.setTextSize(textSize);
    textPaint.setTypeface(getTypeface());
    textPaint.setColor(textColor);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setDither(true);
    textPaint.setSubpixelText(true);

    String[] lines = text.split("\n");
    String[] newLines = wrapLines(lines);
    if (newLines != null) {
      lines = newLines;
    }
    int textWidth = 0;
    int maxLine = lines.length;

    for (int i = 0; i < maxLine; i++) {
      int lineWidth = (int) textPaint.measureText(lines[i]);
      if (lineWidth > textWidth) {
        textWidth = lineWidth;
      }
    }
    // Bitmap.createBitmap rejects a zero width, which empty text would give.
    if (textWidth < 1) textWidth = 1;
    // The old bitmap is recycled, so nothing may keep using a previous mainBitmap.
    if (mainBitmap != null) mainBitmap.recycle();
    // Each line gets textSize pixels of height, plus 50 pixels below the last baseline; the
    // baseline of line i is at textSize * i.
    mainBitmap = Bitmap.createBitmap(textWidth, textSize * lines.length + 50, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(mainBitmap);
    canvas.drawARGB(0, 0, 0, 0);
    for (int i = 1; i <= lines.length; i++) {
      canvas.drawText(lines[i-1], 0, (textSize * i), textPaint);
    }
    updateGeometry();
  }

  public Typeface getTypeface() {
    Typeface typeface = Typeface.DEFAULT;
    if (fontName != null) {
      switch (fontName) {
        case "pacifico":
        case "inglobal":
        case "bubblerone":
        case "caviardreams":
        case "bernardomoda":
        case "windsong":
          // Only these six names load fonts/<name>.ttf from the assets, which needs the context;
          // other names and null keep the default typeface.
          typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName +".ttf");
          break;
      }
    }

    // With neither bold nor italic set, the typeface is returned unstyled.
    if (bold && !italic) {
      typeface = Typeface.create(typeface, Typeface.BOLD);
    }

    if (italic && !bold) {
      typeface = Typeface.create(typeface, Typeface.ITALIC);
    }

    if (italic && bold) {
      typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
    }
    return typeface;
  }

  public void update() {
    render();
  }
}
