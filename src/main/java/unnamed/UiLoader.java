/*
 * Builds Page trees from binary UI resources and keeps pages, styles and images in tables for
 * reuse. The format is a run of records, each a tag byte, a value-type byte and a payload, ended
 * by tag 10; skipValue uses the value type to pass over unknown tags. loadStyles must run first,
 * because items refer to styles by numeric id in the styles table and an unknown id yields null.
 * loadUi reads one page through readUi, which descends through readItemList and readItem into
 * containers, option groups, feeds, quizzes and plain items, while loadItems parses feed payloads
 * that carry their own styles and images.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class UiLoader {

  private Hashtable styles = new Hashtable();
  private Hashtable images = new Hashtable();

  /**
   * Set to a fresh table before a page or feed payload is parsed; loadImage also stores newly
   * created images in it.
   */
  private Hashtable tempImages = null;
  private Hashtable uiCache = new Hashtable();

  private static Image checkboxImage;
  private static Image checkboxCheckedImage;
  private static Image radioImage;
  private static Image radioCheckedImage;
  static {
    // Images load in order, so a failure leaves the failing image and every later one null, and
    // readQuestion then assigns those null images.
    try {
      checkboxImage = Image.createImage("/checkbox.png");
      checkboxCheckedImage = Image.createImage("/checkboxu.png");
      radioImage = Image.createImage("/radio.png");
      radioCheckedImage = Image.createImage("/radiou.png");
    } catch (IOException e) {
    }
  }

  /**
   * Returns the cached page when present. Otherwise parses /<uiName>.ui.bin; a missing resource, a
   * read error, or a stored name that differs from uiName gives null.
   */
  public final Page loadUi(String uiName) {
    Page ui = (Page)uiCache.get(uiName);
    if (ui == null) {
      InputStream in = getClass().getResourceAsStream("/" + uiName + ".ui.bin");
      if (in != null) {
        try {
          tempImages = new Hashtable();
          ui = readUi(in);
          if (!ui.name.equals(uiName)) {
            ui = null;
          }
          // The image table is replaced by the images newly created during this load.
          images = tempImages;
          tempImages = null;
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            in.close();
          } catch (IOException e) {
          }
        }
      }
    }
    return ui;
  }

  /**
   * Drops every cached page so the next loadUi reparses its resource; styles and images are kept.
   */
  public final void clearCache() {
    uiCache = null;
    System.gc();
    uiCache = new Hashtable();
  }

  /**
   * Equal names always share one NamedResource. It is created and registered in Page.cache
   * on first use.
   */
  private static NamedResource getResource(String name) {
    if (!Page.cache.containsKey(name)) {
      NamedResource res = new NamedResource();
      res.name = name;
      Page.cache.put(res.name, res);
      return res;
    }
    return (NamedResource)Page.cache.get(name);
  }

  /**
   * Returns the table entry or creates the image from the resource root and stores it in both
   * tables; a failed creation is swallowed and returns null.
   */
  private Image loadImage(String name) {
    Image img = (Image)images.get(name);
    if (img == null) {
      try {
        img = Image.createImage("/" + name);
        images.put(name, img);
        tempImages.put(name, img);
      } catch (Exception e) {
      }
    }
    return img;
  }

  private Page readUi(InputStream in) throws IOException {
    DataInputStream din = new DataInputStream(in);
    Page ui = new Page();
    Container root = null;
    boolean xcenter = false;
    byte value;
    FeedData items = null;
    byte bt1 = din.readByte();
    byte bt2 = din.readByte();
    // The two header bytes must be 6 and 8, otherwise the stream is rejected.
    if (bt1 != 6 || bt2 != 8) { throw new IOException(); }
    for (byte tag = din.readByte(); tag != 10; tag = din.readByte()) {
      // The value-type byte is read up front for every record so an unknown tag can be passed to
      // skipValue.
      value = din.readByte();
      switch (tag) {
        case 0x01: {
          ui.name = din.readUTF();
          // The text after the first '-' is the page index, so a name like "news-3" gives
          // pageIndex 3.
          int idx = ui.name.indexOf('-');
          if (idx != -1) {
            ui.pageIndex = Integer.parseInt(ui.name.substring(idx + 1));
          }
          break;
        }
        case 0x02: {
          String title = din.readUTF();
          // A title ending in .png or .jpg is used as a background image instead of text.
          if (title.endsWith(".png") || title.endsWith(".jpg")) {
            ui.setBackground(loadImage(title));
          } else {
            ui.setTitle(title);
          }
          break;
        }
        case 0x03: {
          ui.backgroundColor = din.readInt();
          break;
        }
        case 0x1F: {
          ui.pageCount = din.readInt();
          break;
        }
        case 0x05: {
          ui.setMargin(din.readInt());
          break;
        }
        case 0x04: {
          ui.setIcon(loadImage(din.readUTF()));
          break;
        }
        case 0x0D: {
          ui.setTitle(din.readUTF());
          break;
        }
        case 0x12: {
          ui.setTitleColor(din.readInt());
          break;
        }
        case 0x06: {
          // Byte 1 maps to align mode 1 and any other value to 2.
          ui.setAlignMode(din.readByte() == 1 ? 1 : 2);
          break;
        }
        case 0x0b: {
          items = readItemList(din, ui, 0);
          break;
        }
        case 0x07: {
          byte align = din.readByte();
          // Alignment 4 marks the root as centred (alignment 2); any other value leaves it at 1.
          xcenter = (align == 4);
          break;
        }
        default: {
          skipValue(value, din);
        }
      }
    }
    // The root is built after all records so it receives the complete top-level list and the final
    // alignment.
    root = new Container(ui);
    root.setAlignment(xcenter ? 2 : 1);
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        root.addItem((Element)items.get(i));
      }
    }
    ui.setRoot(root);
    // Cached under the name read from the stream.
    uiCache.put(ui.name, ui);
    return ui;
  }

  private FeedData readItemList(DataInputStream din, Page ui, int styleOffset) throws IOException {
    // Discards the value-type byte before the count.
    din.readByte();
    int numItems = din.readInt();
    // A negative count is rejected before it can size the list.
    if (numItems < 0) {
      throw new IOException("item count");
    }
    FeedData items = new FeedData(numItems);
    for (int i = 0; i < numItems; i++) {
      items.add(readItem(din, ui, styleOffset));
    }
    return items;
  }

  private Element readItem(DataInputStream din, Page ui, int styleOffset) throws IOException {
    // Two leading bytes are discarded; the third is the item type and the fourth is the first tag,
    // which is handed on to the sub-readers because it has already been consumed.
    din.readByte();
    din.readByte();
    int type = din.readByte();
    byte tag = din.readByte();
    if (type == 6) { // container
      Container cont = new Container(ui);
      int offset = styleOffset;
      byte value;
      FeedData items = null;
      for (; tag != 10; tag = din.readByte()) {
        value = din.readByte();
        switch (tag) {
          case 0x01: {
            cont.id = din.readUTF();
            break;
          }
          case 0x0b: {
            items = readItemList(din, ui, offset);
            break;
          }
          case 0x10: {
            // Style ids inside nested containers are shifted by styleOffset, so items from a
            // loadItems payload find the styles stored with that payload's offset.
            int focusStyleId = din.readInt() + offset;
            cont.setFocusStyle((Style)styles.get(new Integer(focusStyleId)));
            break;
          }
          case 0x0F: {
            int styleId = din.readInt() + offset;
            cont.normalStyle = (Style)styles.get(new Integer(styleId));
            break;
          }
          default: {
            skipValue(value, din);
          }
        }
      }
      // A container with no item-list record stays empty.
      for (int i = 0; items != null && i < items.size(); i++) {
        cont.addItem((Element)items.get(i));
      }
      return cont;
    } else if (type == 7) { // option group
      return readChoiceItem(din, ui, tag, styleOffset);
    } else if (type == 5) { // feed
      return readFeedItem(din, ui, tag);
    } else if (type == 4) { // quiz
      QuizContainer quiz = new QuizContainer(ui);
      byte value;
      for (; tag != 10; tag = din.readByte()) {
        value = din.readByte();
        switch (tag) {
          case 0x0F: {
            // Quiz style ids are looked up without styleOffset.
            quiz.normalStyle = (Style)styles.get(new Integer(din.readInt()));
            break;
          }
          case 0x10: {
            quiz.setFocusStyle((Style)styles.get(new Integer(din.readInt())));
            break;
          }
          case 0x1a: {
            // Skips the value-type byte before the entry count.
            din.readByte();
            int numItems = din.readInt();
            System.out.println("num questions: " + numItems);
            for (int i = 0; i < numItems; i++) {
              // Each entry starts with its own type byte: 4 is a question, anything else is parsed
              // as a general item.
              byte type2 = din.readByte();
              System.out.println("type: " + type2);
              if (type2 == 4) { // Item_TypeQuestion
                Question question = readQuestion(din, ui);
                // Questions take the quiz styles as set when this record is read, so only style
                // records that come earlier in the quiz reach them.
                question.normalStyle = quiz.normalStyle;
                question.setFocusStyle(quiz.focusStyle);
                quiz.addQuestion(question);
              } else {
                quiz.addItem(readItem(din, ui, styleOffset));
              }
            }
            break;
          }
          case 0x19: {
            quiz.questionIndex = din.readInt();
            break;
          }
          default: {
            skipValue(value, din);
          }
        }
      }

      // A Submit item is appended after the parsed entries, centred, with border set on its focus
      // style.
      Item submit = new Item(ui);
      submit.normalStyle = quiz.normalStyle;
      submit.setAlignment(2);
      submit.setFocusStyle(new Style(quiz.getFocusStyle()));
      submit.getFocusStyle().border = true;
      // The action is named from questionIndex: questionIndex 2 gives the shared resource
      // "submit:quiz2", and the quiz type below becomes "quiz2".
      submit.action = getResource("submit:quiz" + quiz.questionIndex);
      submit.icon = loadImage("dot.png");
      submit.setText("Submit");
      quiz.addItem(submit);
      quiz.setType("quiz" + quiz.questionIndex);
      return quiz;
    }
    // Any other type becomes a plain item; type 1 makes it clickable.
    return readImageItem(din, ui, type, tag, styleOffset);
  }

  private Element readChoiceItem(DataInputStream din, Page ui, byte tag, int styleOffset) throws IOException {
    ListPanel group = new ListPanel(ui);
    byte value;
    for (; tag != 10; tag = din.readByte()) {
      value = din.readByte();
      switch (tag) {
        case 0x07: {
          byte align = din.readByte();
          // Alignment 4 centres the group (alignment 2); other values give 1.
          group.setAlignment(align == 4 ? 2 : 1);
          break;
        }
        case 0x0b: { // Param_ItemList
          // Discards the value-type byte before the option count.
          din.readByte();
          int count = din.readInt();
          if (count < 0) {
            throw new IOException("option count");
          }
          String[] optionTexts = new String[count];
          Style[] optionStyles = new Style[count];
          // Each option is a UTF text followed by a style id, stored in parallel arrays of the
          // declared length.
          for (int i = 0; i < count; i++) {
            optionTexts[i] = din.readUTF();
            int styleId = din.readInt() + styleOffset;
            optionStyles[i] = (Style)styles.get(new Integer(styleId));
          }
          group.setLines(optionTexts, optionStyles);
          // After the options comes a count of selectable labels, each an int id and a UTF string;
          // with a count of zero or less, setSelectable is not called.
          int numLabels = din.readInt();
          if (numLabels > 0) {
            int[] labelIds = new int[numLabels];
            String[] labels = new String[numLabels];
            for (int i = 0; i < numLabels; i++) {
              labelIds[i] = din.readInt();
              labels[i] = din.readUTF();
            }
            group.setSelectable(labelIds, labels);
          }
          break;
        }
        case 0x10: {
          int focusStyleId = din.readInt() + styleOffset;
          group.setFocusStyle((Style)styles.get(new Integer(focusStyleId)));
          break;
        }
        case 0x0F: {
          int styleId = din.readInt() + styleOffset;
          group.normalStyle = (Style)styles.get(new Integer(styleId));
          break;
        }
        default: {
          skipValue(value, din);
        }
      }
    }
    return group;
  }

  private Element readFeedItem(DataInputStream din, Page ui, byte tag) throws IOException {
    Feed feed = new Feed(ui);
    byte value;
    while (tag != 10) {
      value = din.readByte();
      switch (tag) {
        case 0x20: {
          feed.url = din.readUTF();
          System.out.println("URL!");
          break;
        }
        default: {
          skipValue(value, din);
        }
      }
      tag = din.readByte();
    }

    // feed.load runs before the stored items are checked, so stored items for the same URL are
    // applied after it.
    feed.load();

    RecordStore db = null;
    // Any failure here, including a missing record store (opened without creating it), is
    // swallowed and leaves the feed as load left it.
    try {
      // Try to load the last seen feed items.
      db = RecordStore.openRecordStore("feedstore", false);
      String url = null;
      // Record 1 holds the URL the stored items belong to and record 2 holds those items in the
      // loadItems format; they are applied only when that URL equals this feed's.
      byte[] data = db.getRecord(1);
      byte[] items = db.getRecord(2);
      if (data != null && items != null) {
        url = new String(data);
        if (url.equals(feed.url)) {
          feed.setItems(loadItems(new DataInputStream(new ByteArrayInputStream(items)), ui));
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (db != null) {
          db.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }
    return feed;
  }

  private Question readQuestion(DataInputStream din, Page ui) throws IOException {
    // Unlike the other readers, no first tag is passed in, so it is read here.
    byte tag = din.readByte();
    Question question = new Question(ui);
    while (tag != 10) {
      byte value = din.readByte();
      switch (tag) {
        case 0x19: {
          question.number = din.readInt();
          break;
        }
        case 0x1c: {
          question.text = din.readUTF();
          break;
        }
        case 0x1d: { // param_options
          // The options list is a discarded value-type byte, a count, then one record run per
          // option ending in tag 10 that gives its id and label.
          din.readByte();
          int numItems = din.readInt();
          for (int i = 0; i < numItems; i++) {
            byte tag2 = din.readByte();
            Choice choice = new Choice();
            while (tag2 != 10) {
              byte value2 = din.readByte();
              switch (tag2) {
                case 0x19: {
                  choice.id = din.readInt();
                  break;
                }
                case 0x1e: {
                  choice.label = din.readUTF();
                  break;
                }
                default: {
                  skipValue(value2, din);
                }
              }
              tag2 = din.readByte();
            }
            question.addChoice(choice);
          }
          break;
        }
        case 0x1b: { // param_questionType
          // Type 5 questions use the radio images and type 6 the checkbox images; other types get
          // no images here.
          question.type = din.readByte();
          if (question.type == 5) {
            question.image = radioImage;
            question.checkedImage = radioCheckedImage;
          } else if (question.type == 6) {
            question.image = checkboxImage;
            question.checkedImage = checkboxCheckedImage;
          }
          break;
        }
        default: {
          skipValue(value, din);
        }
      }
      tag = din.readByte();
    }
    return question;
  }

  private Element readImageItem(DataInputStream in, Page ui, int type, byte tag, int styleOffset) throws IOException {
    Item item = new Item(ui);
    item.clickable = (type == 1);
    byte value;
    do {
      // The first tag comes from readItem; tag 10 ends the item, possibly before any record is
      // read.
      if (tag == 10) { break; }
      value = in.readByte();
      switch (tag) {
        case 0x0D: {
          item.caption = in.readUTF();
          break;
        }
        case 0x0E: {
          item.icon = loadImage(in.readUTF());
          break;
        }
        case 0x0F: {
          int styleId = in.readInt() + styleOffset;
          item.normalStyle = (Style)styles.get(new Integer(styleId));
          break;
        }
        case 0x10: {
          int focusStyleId = in.readInt() + styleOffset;
          item.setFocusStyle((Style)styles.get(new Integer(focusStyleId)));
          break;
        }
        case 0x11: {
          item.action = getResource(in.readUTF());
          break;
        }
        case 0x07: {
          byte align = in.readByte();
          // Alignment 4 centres the item (alignment 2); other values give 1.
          item.setAlignment(align == 4 ? 2 : 1);
          break;
        }
        default: {
          skipValue(value, in);
        }
      }
      tag = in.readByte();
    } while (true);
    return item;
  }

  private void readStyles(DataInputStream din) throws Exception {
    int version = din.readInt();
    // The styles resource must start with version 4096.
    if (version != 4096) { throw new Exception("Unsupported protocol version"); }
    int numStyles = din.readInt();
    // Replaces any earlier style table, sized at twice the style count.
    styles = new Hashtable(numStyles << 1);
    for (int i = 0; i < numStyles; i++) {
      byte type = din.readByte();
      // Every entry must be type 7 or the whole load fails.
      if (type != 7) { throw new Exception("Unexpected type, expected style"); }
      Style style = readStyle(din);
      // Keyed by the id read from the style's own records, not by its position.
      styles.put(new Integer(style.id), style);
    }
  }

  private Style readStyle(DataInputStream din) throws IOException {
    String face, size, styleName;
    face = size = styleName = "";
    Style style = new Style();
    byte tag = -1;
    while (tag != 10) {
      tag = din.readByte();
      // A style whose first tag is 10 returns before any font is set by this method.
      if (tag == 10) { break; }
      byte value = din.readByte();
      switch (tag) {
        case 0x19: {
          style.id = din.readInt();
          break;
        }
        case 0x03: {
          style.fillColor = din.readInt();
          break;
        }
        case 0x12: {
          style.borderColor = din.readInt();
          break;
        }
        case 0x13: {
          style.border = din.readBoolean();
          break;
        }
        case 0x16: {
          face = din.readUTF();
          break;
        }
        case 0x17: {
          size = din.readUTF();
          break;
        }
        case 0x18: {
          styleName = din.readUTF();
          break;
        }
        case 0x14: {
          style.padding = din.readInt();
          break;
        }
        case 0x15: {
          style.fullWidth = din.readBoolean();
          break;
        }
        default: {
          skipValue(value, din);
        }
      }
      // Try to create a font from the style information.
      int fface = Font.FACE_PROPORTIONAL;
      // The font is recomputed after each record from the latest face, size and style strings, so
      // the last pass reflects all records; unknown strings fall back to proportional, small and
      // plain. Example: "monospace", "large" and "bold" give FACE_MONOSPACE, SIZE_LARGE and
      // STYLE_BOLD.
      int fstyle = Font.STYLE_PLAIN;
      int fsize = Font.SIZE_SMALL;
      if (face.equals("system"))          { fface = Font.FACE_SYSTEM; }
      else if (face.equals("monospace"))  { fface = Font.FACE_MONOSPACE; }
      if (size.equals("medium"))      { fsize = Font.SIZE_MEDIUM; }
      else if (size.equals("large"))  { fsize = Font.SIZE_LARGE; }
      if (styleName.equals("bold"))           { fstyle = Font.STYLE_BOLD; }
      else if (styleName.equals("italic"))    { fstyle = Font.STYLE_ITALIC; }
      else if (styleName.equals("bolditalic")){ fstyle = Font.STYLE_BOLD | Font.STYLE_ITALIC; }
      style.font = Font.getFont(fface, fstyle, fsize);
    }
    return style;
  }

  private static void skipValue(byte type, DataInputStream din) throws IOException {
    // Consumes an unknown tag's payload by value type: 1 is a UTF string, 2 an int, 3 a boolean, 4
    // a byte. Any other type throws, ending the parse because the payload length is unknown.
    switch (type) {
      case 2: {
        din.readInt();
        break;
      }
      case 3: {
        din.readBoolean();
        break;
      }
      case 1: {
        din.readUTF();
        break;
      }
      case 4: {
        din.readByte();
        break;
      }
      default: {
        throw new IOException("skiptype");
      }
    }
  }

  public final FeedData loadItems(DataInputStream in, Page ui) {
    // Parses style (7), item (9) and image (99) records until the stream reports no bytes left; an
    // IOException stops parsing and returns the items read so far.
    FeedData items = new FeedData();
    // Payload style ids are moved past the loaded ones: with 40 styles the offset is 140, so
    // payload style 3 is stored as 143 and items referring to 3 look up 143.
    int offset = styles.size() + 100;
    tempImages = new Hashtable();
    try {
      while (in.available() > 0) {
        byte type = in.readByte();
        if (type == 7) {
          Style style = readStyle(in);
          style.id += offset;
          styles.put(new Integer(style.id), style);
        } else if (type == 9) {
          Element item = readItem(in, ui, offset);
          items.add(item);
        } else if (type == 99) {
          String name = in.readUTF();
          int size = in.readInt();
          System.out.println("size:" + size);
          // The declared image size must be non-negative and fit in what remains of the stream.
          if (size < 0 || size > in.available()) {
            throw new IOException("image size");
          }
          byte[] data = new byte[size];
          int readsize = in.read(data);
          System.out.println("read: " + readsize);
          images.put(name, Image.createImage(data, 0, data.length));
        }
      }
    } catch (IOException e) {
    }
    return items;
  }

  public final void loadStyles() throws Exception {
    // Fills the styles table from /styles.ui.bin; call it before loadUi so style ids resolve.
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/styles.ui.bin"));
    try {
      readStyles(in);
    } finally {
      in.close();
    }
  }

}
