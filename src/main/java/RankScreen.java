/*
 * Shows a score leaderboard and a score-entry form on a fixed 240 by 320 canvas, drawing and
 * handling keys in the same per-frame paint call. All state is static: start or reset computes the
 * layout from the font height and picks the first screen, then paint dispatches on screenState.
 * Each painter reads GameCanvas.keysPressed to page, switch focus, upload or leave. Network work
 * goes through setScreen, which keeps the screen in a loading state until ScoreSyncThread.status
 * reaches 4 and then restores returnState. Scores can instead be merged into a local RecordStore
 * ranking of at most 20 entries, and exitScreen tears everything down and hands control back to
 * GameCanvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds no instances and every member is static, so start or reset must run before the first
 * paint, because paint needs rankList and the layout fields they set.
 */
public final class RankScreen {
   public static int lineHeight;
   public static int rowsPerPage;
   /**
    * 1-based page number; the rows drawn run from index (currentPage - 1) * rowsPerPage up to, but
    * not including, the first index of the next page.
    */
   public static int currentPage = 1;
   /**
    * Record count used for the page arrows and for forward paging on the network ranking; nothing
    * in this class assigns it.
    */
   public static int totalRecords;
   /**
    * A nonzero value overrides every screen with the error box: 1, 2 and 3 pick the three messages
    * in paintError, and exitScreen clears it back to 0.
    */
   public static byte errorCode = 0;
   /**
    * Selects the painter: 0 is the network ranking, 1 the score-entry form, 2 the ranking after an
    * upload, 3 the locally saved ranking and 4 the loading box.
    */
   public static byte screenState = 0;
   /**
    * Screen that paintLoading switches to once the sync thread reports status 4.
    */
   public static byte returnState = 0;
   /**
    * Zero shows the phone field and sends an upload to the network; any other value hides the
    * phone field, keeps focus on the name and saves locally instead.
    */
   public static byte focusField = 0;
   public static String serverUrl;
   public static String title;
   public static String storeName;
   public static String nameText = "";
   public static String phoneText = "";
   public static int score;
   /**
    * Rows are String arrays of rank, name and score, in the order drawRankRow reads them.
    */
   public static Vector rankList;
   /**
    * Chooses between the two placeholder messages, and only when rankList is empty.
    */
   public static boolean serverEmpty = false;
   public static ScoreSyncThread connection;
   /**
    * Frame counter shared by the focus blink and the loading dots; it wraps from 200 back to 0.
    */
   public static int animTick = 0;
   public static int headerY;
   public static int listAreaHeight;
   public static int footerHeight;
   public static NameInputScreen popupPanel;
   /**
    * Picks which box gets the blinking focus frame and which field the 5 key asks the popup to
    * edit.
    */
   public static boolean nameFieldFocused = true;
   public static String loadingText = "正在链接网络.";
   /**
    * Geometry of the entry form; the Y positions of the score, name and phone boxes are recomputed
    * on every paintInput call from boxY and the heights set in start.
    */
   private static int boxHeight;
   private static int marginX = 3;
   private static int boxY;
   private static int boxWidth;
   private static int inputX = 7;
   private static int inputY;
   private static int inputWidth;
   private static int inputHeight;
   private static int scoreX = 7;
   private static int scoreY;
   private static int scoreWidth;
   private static int scoreHeight;
   private static int phoneX = 7;
   private static int phoneY;
   private static int phoneWidth;
   private static int phoneHeight;
   private static int rowMargin = 3;
   private static int rowWidth;
   private static int rowHeight;

   /**
    * Enters the score-entry form (state 1) for a new score and derives every layout value from the
    * font height. With a 16 pixel font this gives headerY 18, footerHeight 22, listAreaHeight 280,
    * rowHeight 45, rowsPerPage (280 - 12) / 45 = 5, boxHeight 96 and boxY (320 - 96) / 2 = 112. A
    * new sync thread and a new popup are created on each call.
    */
   public static void start(int newScore, String newTitle, String newStoreName, String newServerUrl) {
      serverUrl = newServerUrl;
      storeName = newStoreName;
      title = newTitle;
      rankList = new Vector();
      connection = new ScoreSyncThread();
      score = newScore;
      focusField = 0;
      screenState = 1;
      currentPage = 1;
      lineHeight = GameCanvas.font.getHeight();
      headerY = lineHeight + 2;
      footerHeight = lineHeight + 6;
      listAreaHeight = 320 - headerY - footerHeight;
      rowWidth = 240 - 2 * rowMargin;
      rowHeight = lineHeight * 2 + 13;
      rowsPerPage = (listAreaHeight - 12) / rowHeight;
      boxHeight = lineHeight * 4 + 32;
      boxY = (320 - boxHeight) / 2;
      boxWidth = 240 - 2 * marginX;
      inputWidth = 240 - 2 * inputX;
      inputHeight = lineHeight + 4;
      scoreWidth = inputWidth;
      scoreHeight = inputHeight;
      phoneWidth = 240 - 2 * phoneX;
      phoneHeight = lineHeight + 4;
      popupPanel = new NameInputScreen();
   }

   /**
    * Opens straight onto the network ranking (state 0) without a score. Unlike start, it leaves
    * score, the form geometry and popupPanel as they were. It also uses a shorter row, 2 *
    * lineHeight + 7, so with a 16 pixel font rows are 39 pixels and (280 - 12) / 39 gives 6 rows
    * per page instead of 5.
    */
   public static void reset(String newTitle, String newStoreName, String newServerUrl) {
      serverUrl = newServerUrl;
      storeName = newStoreName;
      title = newTitle;
      rankList = new Vector();
      currentPage = 1;
      lineHeight = GameCanvas.font.getHeight();
      headerY = lineHeight + 2;
      footerHeight = lineHeight + 6;
      listAreaHeight = 320 - headerY - footerHeight;
      rowWidth = 240 - 2 * rowMargin;
      rowHeight = lineHeight * 2 + 7;
      rowsPerPage = (listAreaHeight - 12) / rowHeight;
      connection = new ScoreSyncThread();
      focusField = 0;
      screenState = 0;
   }

   /**
    * Called every frame. An error overrides every state, and an unknown state draws nothing.
    */
   public static void paint(Graphics graphics) {
      if(errorCode != 0) {
         paintError(graphics);
      } else {
         switch(screenState) {
         case 0:
            paintRanking(graphics);
            return;
         case 1:
            paintInput(graphics);
            return;
         case 2:
            paintRankingBack(graphics);
            return;
         case 3:
            paintRankingEmpty(graphics);
            return;
         case 4:
            // Unlike the other painters, the loading painter does not clear the screen first and
            // only draws its box.
            paintLoading(graphics);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Outlines a triangle, rather than filling it, by joining the three points in order; it is used
    * for the small page arrows.
    */
   private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.drawLine(x1, y1, x2, y2);
      graphics.drawLine(x2, y2, x3, y3);
      graphics.drawLine(x3, y3, x1, y1);
   }

   private static void fillScreen(Graphics graphics, int color) {
      // The clip is reset first so that a clip set earlier on this Graphics cannot limit the fill.
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Draws the network ranking page and handles its keys. Key bit 4096 requests data through
    * setScreen with request 1 and comes back to this state. Bit 8192 leaves, bit 256 pages forward
    * and bit 4 pages back.
    */
   private static void paintRanking(Graphics graphics) {
      fillScreen(graphics, 7853799);
      graphics.setColor(12579066);
      graphics.fillRect(0, headerY, 240, listAreaHeight);
      graphics.setColor(5751000);
      graphics.drawLine(0, headerY, 240, headerY);
      graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);
      graphics.setColor(1097185);
      // Each button box is as wide as its label plus 6 pixels of padding; the right button is
      // placed so that it ends 3 pixels from the screen edge.
      graphics.fillRect(3, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(3, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, lineHeight + 2);
      graphics.setColor(1097185);
      graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(16777215);
      graphics.drawString("查询", 3, 320 - footerHeight + 1, 20);
      graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, 20);
      graphics.setColor(24183);
      // Anchor 17 is HCENTER | TOP, so text drawn at x 120 is centred on the 240 pixel screen;
      // anchor 20, used elsewhere, is TOP | LEFT.
      graphics.drawString("积分榜", 120, 2, 17);
      
      if(rankList.size() != 0) {
         {
            int firstIndex = (currentPage - 1) * rowsPerPage;
            int lastIndex;
            // Clamps the end of the slice on a last, partly filled page: 13 rows at 5 per page on
            // page 3 give indices 10 to 12.
            if((lastIndex = firstIndex + rowsPerPage) > rankList.size()) {
               lastIndex = rankList.size();
            }

            for(int index = firstIndex; index < lastIndex; ++index) {
               // index % rowsPerPage turns the list index into a slot on the page; with 5 rows per
               // page, index 7 lands in slot 2 at headerY + 6 + 2 * rowHeight.
               drawRankRow(graphics, (String[])rankList.elementAt(index), headerY + 6 + index % rowsPerPage * rowHeight);
            }
         }
         graphics.setColor(1097185);
         if(currentPage > 1) {
            drawTriangle(graphics, 120, headerY + 1, 118, headerY + 1 + 4, 122, headerY + 1 + 4);
         }

         // The page count is the ceiling of totalRecords / rowsPerPage: 13 records at 5 per page
         // give 2 full pages plus 1 partial page, so the down arrow shows on pages 1 and 2 only.
         int fullPages = totalRecords / rowsPerPage;
         int partialPage = totalRecords % rowsPerPage == 0?0:1;
         if(currentPage != fullPages + partialPage) {
            drawTriangle(graphics, 120, headerY + listAreaHeight - 1, 118, headerY + listAreaHeight - 1 - 4, 122, headerY + listAreaHeight - 1 - 4);
         }
      } else if(serverEmpty) {
         graphics.setColor(16777215);
         graphics.drawString("服务器暂无数据", 120, 160, 17);
      } else {
         graphics.setColor(16777215);
         graphics.drawString("按左软键查询", 120, 160, 17);
      }
      
      // 左软键查询，右软键返回，上下键翻页
      if((GameCanvas.keysPressed & 4096) != 0) {
         setScreen((byte)0, (byte)1);
      } else if((GameCanvas.keysPressed & 8192) != 0) {
         exitScreen();
      } else if((GameCanvas.keysPressed & 256) != 0) {
         // The limit uses totalRecords, but the pages already loaded are then counted from
         // rankList. If rankList holds 10 rows (2 pages) and currentPage has just become 3, a
         // server fetch starts, with currentPage already advanced.
         int fullPages = totalRecords / rowsPerPage;
         int partialPage = totalRecords % rowsPerPage == 0?0:1;
         if(currentPage < fullPages + partialPage) {
            ++currentPage;
            fullPages = rankList.size() / rowsPerPage;
            partialPage = rankList.size() % rowsPerPage == 0?0:1;
            // 本地尚未加载该页时向服务器请求
            if(fullPages + partialPage < currentPage) {
               setScreen((byte)0, (byte)1);
               return;
            }
         }
      } else if((GameCanvas.keysPressed & 4) != 0) {
         // Going back needs no fetch here; only the index range read from rankList changes.
         if(currentPage > 1) {
            --currentPage;
         }
      }
   }

   /**
    * Draws the score-entry form: a title bar, the score in a filled box, a name field and, when
    * focusField is 0, a phone field, then a blinking frame around the focused field. Positions
    * chain downward from boxY: with a 16 pixel font and boxY 112, scoreY is 136, inputY 162 and
    * phoneY 185.
    */
   private static void paintInput(Graphics graphics) {
      fillScreen(graphics, 7853799);
      graphics.setColor(12579066);
      graphics.fillRect(0, headerY, 240, listAreaHeight);
      graphics.setColor(5751000);
      graphics.drawLine(0, headerY, 240, headerY);
      graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);
      graphics.setColor(16777215);
      graphics.fillRect(marginX, boxY, boxWidth, boxHeight);
      graphics.setColor(5751000);
      graphics.drawRect(marginX, boxY, boxWidth, boxHeight);
      graphics.setColor(16765184);
      graphics.fillRect(marginX, boxY, boxWidth, lineHeight + 4);
      graphics.setColor(16746752);
      graphics.drawRect(marginX, boxY, boxWidth, lineHeight + 4);
      scoreY = boxY + (lineHeight + 4) + 4;
      graphics.setColor(1097185);
      graphics.fillRect(scoreX, scoreY, scoreWidth, scoreHeight);
      graphics.setColor(496568);
      graphics.drawRect(scoreX, scoreY, scoreWidth, scoreHeight);
      graphics.setColor(1097185);
      graphics.fillRect(3, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(3, 320 - footerHeight + 1, graphics.getFont().stringWidth("上传") + 6, lineHeight + 2);
      
      inputY = scoreY + scoreHeight + 2 + 2 + 2;
      graphics.setColor(15790320);
      graphics.fillRect(inputX, inputY, inputWidth, inputHeight);
      graphics.setColor(10868963);
      graphics.drawRect(inputX, inputY, inputWidth, inputHeight);
      graphics.setColor(12903917);
      graphics.drawLine(inputX - 2, inputY + inputHeight + 2 + 2, inputX - 2 + inputWidth + 4, inputY + inputHeight + 2 + 2);
      
      graphics.setColor(1097185);
      graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(6250335);
      graphics.drawString("积分", 120, boxY + 2, 17);
      // Each text is drawn under a clip set to its own box, so a long score, name or number is cut
      // at the box edge instead of spilling over.
      graphics.setClip(scoreX, scoreY, scoreWidth, scoreHeight);
      graphics.setColor(16777215);
      graphics.drawString(Integer.toString(score), 120, scoreY + 2, 17);
      graphics.setColor(16, 180, 240);
      graphics.setClip(inputX, inputY, inputWidth, inputHeight);
      String nameLabel;
      // A blank or all-space name shows the prompt instead; any other nameText is shown as it
      // stands.
      if(nameText.trim().equals("")) {
         nameLabel = "按5键输入姓名";
      } else {
         nameLabel = nameText;
      }

      graphics.drawString(nameLabel, 120, inputY + 2, 17);
      if(focusField == 0) {
         graphics.setClip(0, 0, 240, 320);
         
         phoneY = inputY + inputHeight + 3;
         graphics.setColor(15790320);
         graphics.fillRect(phoneX, phoneY, phoneWidth, phoneHeight);
         graphics.setColor(10868963);
         graphics.drawRect(phoneX, phoneY, phoneWidth, phoneHeight);
         graphics.setColor(16, 180, 240);
         graphics.setClip(phoneX, phoneY, phoneWidth, phoneHeight);
         String phoneLabel;
         if(phoneText.trim().equals("")) {
            phoneLabel = "按5键输入手机号";
         } else {
            phoneLabel = phoneText;
         }

         graphics.drawString(phoneLabel, 120, phoneY + 2, 17);
      }

      graphics.setClip(0, 0, 240, 320);
      // 焦点框闪烁
      animTick = animTick < 200?animTick + 1:0;
      int borderColor;
      if(animTick % 2 == 0) {
         borderColor = 6013140;
      } else {
         borderColor = 2726576;
      }

      graphics.setColor(borderColor);
      int focusX;
      int focusY;
      int focusWidth;
      int focusHeight;
      if(nameFieldFocused) {
         focusX = inputX - 2;
         focusY = inputY - 2;
         focusWidth = inputWidth + 4;
         focusHeight = inputHeight;
      } else {
         focusX = phoneX - 2;
         focusY = phoneY - 2;
         focusWidth = phoneWidth + 4;
         focusHeight = phoneHeight;
      }

      // The frame starts 2 pixels left of and above the box and is 4 pixels wider and taller,
      // leaving a 2 pixel gap on every side.
      graphics.drawRect(focusX, focusY, focusWidth, focusHeight + 4);
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawString("上传", 3, 320 - footerHeight + 1, 20);
      graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, 20);
      // 5键打开输入框，左软键上传，右软键返回，上下键切换输入项
      if((GameCanvas.keysPressed & 32) != 0) {
         popupPanel.show(nameFieldFocused);
      } else if((GameCanvas.keysPressed & 4096) != 0) {
         if(nameText.trim().equals("")) {
            popupPanel.show(true);
         } else if(focusField == 0) {
            setScreen((byte)2, (byte)0);
         } else {
            saveRank();
            setScreen((byte)3, (byte)-1);
         }
      } else if((GameCanvas.keysPressed & 8192) != 0) {
         exitScreen();
      } else {
         boolean focusName;
         // Focus moves only while the phone field is shown: bit 256 focuses the phone field and
         // bit 4 the name field, and when focusField is nonzero both keys return without changing
         // focus.
         if((GameCanvas.keysPressed & 256) != 0) {
            if(focusField != 0) {
               return;
            }

            focusName = false;
         } else {
            if((GameCanvas.keysPressed & 4) == 0 || focusField != 0) {
               return;
            }

            focusName = true;
         }

         nameFieldFocused = focusName;
      }

   }

   /**
    * Shows the ranking returned after an upload. It draws every row in rankList with no paging or
    * page arrows, and handles only key bit 8192, which leaves.
    */
   private static void paintRankingBack(Graphics graphics) {
      fillScreen(graphics, 7853799);
      graphics.setColor(12579066);
      graphics.fillRect(0, headerY, 240, listAreaHeight);
      graphics.setColor(5751000);
      graphics.drawLine(0, headerY, 240, headerY);
      graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);
      graphics.setColor(1097185);
      graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(16777215);
      graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, 20);
      graphics.setColor(24183);
      graphics.drawString("积分榜", 120, 2, 17);

      for(int i = 0; i < rankList.size(); i++) {
         drawRankRow(graphics, (String[])rankList.elementAt(i), headerY + 6 + i % rowsPerPage * rowHeight);
      }

      if((GameCanvas.keysPressed & 8192) != 0) {
         exitScreen();
      }

   }

   /**
    * Shows the locally saved ranking. Unlike paintRanking, paging here is bounded by
    * rankList.size() instead of totalRecords, so it never fetches, and the left soft key does
    * nothing.
    */
   private static void paintRankingEmpty(Graphics graphics) {
      fillScreen(graphics, 7853799);
      graphics.setColor(12579066);
      graphics.fillRect(0, headerY, 240, listAreaHeight);
      graphics.setColor(5751000);
      graphics.drawLine(0, headerY, 240, headerY);
      graphics.drawLine(0, 320 - footerHeight, 240, 320 - footerHeight);
      graphics.setColor(1097185);
      graphics.fillRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, graphics.getFont().stringWidth("返回") + 6, lineHeight + 2);
      graphics.setColor(16777215);
      graphics.drawString("返回", 240 - graphics.getFont().stringWidth("返回") - 6 - 3, 320 - footerHeight + 1, 20);
      graphics.setColor(24183);
      graphics.drawString("积分榜", 120, 2, 17);
      if(rankList.size() != 0) {
         {
            int firstIndex = (currentPage - 1) * rowsPerPage;
            int lastIndex;
            if((lastIndex = firstIndex + rowsPerPage) > rankList.size()) {
               lastIndex = rankList.size();
            }

            for(int index = firstIndex; index < lastIndex; ++index) {
               drawRankRow(graphics, (String[])rankList.elementAt(index), headerY + 6 + index % rowsPerPage * rowHeight);
            }
         }
         graphics.setColor(1097185);
         if(currentPage > 1) {
            drawTriangle(graphics, 120, headerY + 1, 118, headerY + 1 + 4, 122, headerY + 1 + 4);
         }

         int fullPages = rankList.size() / rowsPerPage;
         int partialPage = rankList.size() % rowsPerPage == 0?0:1;
         if(currentPage != fullPages + partialPage) {
            drawTriangle(graphics, 120, headerY + listAreaHeight - 1, 118, headerY + listAreaHeight - 1 - 4, 122, headerY + listAreaHeight - 1 - 4);
         }
      } else {
         graphics.setColor(16777215);
         graphics.drawString("暂无记录", 120, 160, 17);
      }

      if((GameCanvas.keysPressed & 256) != 0) {
         int fullPages = rankList.size() / rowsPerPage;
         int partialPage = rankList.size() % rowsPerPage == 0?0:1;
         if(currentPage < fullPages + partialPage) {
            ++currentPage;
         }
      } else if((GameCanvas.keysPressed & 4) != 0) {
         if(currentPage > 1) {
            --currentPage;
         }
      } else if((GameCanvas.keysPressed & 4096) == 0 && (GameCanvas.keysPressed & 8192) != 0) {
         exitScreen();
      }

   }

   /**
    * Each call advances animTick and polls the static status of ScoreSyncThread, switching to
    * returnState as soon as it reads 4.
    */
   private static void paintLoading(Graphics graphics) {
      graphics.setColor(1097185);
      graphics.fillRect(3, (320 - 3 * lineHeight) / 2, 234, 3 * lineHeight);
      graphics.setColor(496568);
      graphics.drawRect(3, (320 - 3 * lineHeight) / 2, 234, 3 * lineHeight);
      graphics.setColor(16777215);
      animTick = animTick < 200?animTick + 1:0;
      // Every fifth tick the text restarts from the status message; otherwise one dot is added.
      // The text therefore grows from one trailing dot at tick 5 to five dots at tick 9, then
      // resets at tick 10.
      loadingText = animTick % 5 == 0?loadingMessage():loadingText + ".";
      graphics.drawString(loadingText, 120, 160, 17);
      if(ScoreSyncThread.status == 4) {
         screenState = returnState;
      }

   }

   /**
    * Maps ScoreSyncThread.status 1, 2 and 3 to their own messages; 0, 4 and any other value fall
    * back to the connecting message.
    */
   private static String loadingMessage() {
      String message = "正在链接网络.";
      if(ScoreSyncThread.status == 1) {
         message = "链接中.";
      } else if(ScoreSyncThread.status == 2) {
         message = "数据下载.";
      } else if(ScoreSyncThread.status == 3) {
         message = "数据处理中.";
      }

      return message;
   }

   // request 为 -1 时直接切换画面，否则先显示加载画面并发起网络请求
   private static void setScreen(byte targetState, byte request) {
      if(request == -1) {
         screenState = targetState;
      } else {
         screenState = 4;
         returnState = targetState;
         // The status must be reset before buildUrl, because a status still at 4 from an earlier
         // request would make paintLoading return at once.
         ScoreSyncThread.status = 0;
         connection.buildUrl(request);
      }

   }

   // 将本次积分加入本地记录，按积分排序后最多保存前20条
   private static void saveRank() {
      RecordStore store = null;
      try {
         // Record 1 holds an int count followed by that many rank, name and score UTF strings; the
         // new score goes into the extra last row of entries before sorting.
         if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            int count;
            String[][] entries = new String[(count = input.readInt()) + 1][3];

            for(int i = 0; i < count; ++i) {
               entries[i][0] = input.readUTF();
               entries[i][1] = input.readUTF();
               entries[i][2] = input.readUTF();
            }

            entries[count][0] = "1";
            entries[count][1] = nameText;
            entries[count][2] = String.valueOf(score);

            // Descending sort by score over all entries, the new one included. Only name and score
            // move, because the rank column is rewritten after sorting. A score that is not a
            // number throws here, and the method ends without writing, showing the data error.
            for(int pass = 0; pass < entries.length; ++pass) {
               for(int i = 0; i < entries.length - 1; ++i) {
                  // Rows swap only when the upper score is strictly lower, so a new score equal to
                  // a stored one stays below it.
                  if(Integer.parseInt(entries[i][2]) < Integer.parseInt(entries[i + 1][2])) {
                     String name = entries[i][1];
                     String points = entries[i][2];
                     entries[i][1] = entries[i + 1][1];
                     entries[i][2] = entries[i + 1][2];
                     entries[i + 1][1] = name;
                     entries[i + 1][2] = points;
                  }
               }
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // With 20 stored rows plus the new one, entries has 21 rows, the count written is 20,
            // and the lowest-scoring row is neither written nor added to rankList.
            output.writeInt(entries.length > 20 ? 20 : entries.length);

            for(int i = 0; i < entries.length; ++i) {
               entries[i][0] = String.valueOf(i + 1);
               if(i < 20) {
                  // The same first 20 rows also go into rankList, which paintRankingEmpty then
                  // pages through.
                  rankList.addElement(entries[i]);
                  output.writeUTF(entries[i][0]);
                  output.writeUTF(entries[i][1]);
                  output.writeUTF(entries[i][2]);
               }
            }

            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
         } else {
            // First save into an empty store adds a single-row record; a new store's first record
            // gets id 1, which is where later calls read it with getRecord(1).
            String[] entry = new String[3];
            entry[0] = "1";
            entry[1] = nameText;
            entry[2] = String.valueOf(score);
            rankList.addElement(entry);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(1);
            output.writeUTF(entry[0]);
            output.writeUTF(entry[1]);
            output.writeUTF(entry[2]);
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
         // Any failure, including an unreadable record, sets the data error, which paint then
         // shows in place of the screen.
         errorCode = 2;
         return;
      } finally {
         try {
            // The store is closed on success and on failure alike.
            store.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Stops the sync thread by clearing its running flag, drops the list, popup and connection, and
    * clears errorCode so the next entry starts without the error box. It then calls
    * GameCanvas.beginLeave. Because rankList is left null, start or reset must run again before
    * any ranking painter is used.
    */
   private static void exitScreen() {
      if(connection != null) {
         connection.running = false;
      }

      connection = null;
      errorCode = 0;
      rankList.removeAllElements();
      rankList = null;
      popupPanel = null;
      GameCanvas.beginLeave();
   }

   /**
    * The message sits near the top of a three-line box, with the exit button on its third line;
    * only key bit 32 leaves, through exitScreen. Error codes other than 1 to 3 show the button
    * with no message.
    */
   private static void paintError(Graphics graphics) {
      graphics.setColor(1097185);
      graphics.fillRect(3, (320 - 3 * lineHeight) / 2, 234, 3 * lineHeight);
      graphics.setColor(496568);
      graphics.drawRect(3, (320 - 3 * lineHeight) / 2, 234, 3 * lineHeight);
      graphics.setColor(16777215);
      String message;
      if(errorCode == 1) {
         message = "网络故障";
         graphics.drawString(message, 120, (320 - 3 * lineHeight) / 2 + 3, 17);
      } else if(errorCode == 2) {
         message = "数据错误";
         graphics.drawString(message, 120, (320 - 3 * lineHeight) / 2 + 3, 17);
      } else if(errorCode == 3) {
         message = "UTF-8错误";
         graphics.drawString(message, 120, (320 - 3 * lineHeight) / 2 + 3, 17);
      }

      graphics.setColor(16765184);
      graphics.fillRect(120 - graphics.getFont().stringWidth("退出") / 2 - 1, (320 - 3 * lineHeight) / 2 + 2 * lineHeight, graphics.getFont().stringWidth("退出") + 2, lineHeight + 2);
      graphics.setColor(16746752);
      graphics.drawRect(120 - graphics.getFont().stringWidth("退出") / 2 - 1, (320 - 3 * lineHeight) / 2 + 2 * lineHeight, graphics.getFont().stringWidth("退出") + 2, lineHeight + 2);
      graphics.setColor(16777215);
      graphics.drawString("退出", 120 - graphics.getFont().stringWidth("退出") / 2 - 1, (320 - 3 * lineHeight) / 2 + 2 * lineHeight, 20);
      if((GameCanvas.keysPressed & 32) != 0) {
         exitScreen();
      }

   }

   /**
    * Draws one two-line card at y: the top line holds the rank in a badge sized to its text, with
    * the name to its right, and the bottom band holds the score. The two bands reach y + 2 *
    * lineHeight + 6, which fits inside the row height set by either start or reset.
    */
   private static void drawRankRow(Graphics graphics, String[] entry, int y) {
      graphics.setColor(16777215);
      graphics.fillRect(rowMargin, y, rowWidth, rowHeight);
      graphics.setColor(5751000);
      graphics.drawRect(rowMargin, y, rowWidth, rowHeight);
      graphics.setColor(16765184);
      graphics.fillRect(rowMargin + 2, y + 1, graphics.getFont().stringWidth(entry[0]) + 2, lineHeight + 2);
      graphics.setColor(16746752);
      graphics.drawRect(rowMargin + 2, y + 1, graphics.getFont().stringWidth(entry[0]) + 2, lineHeight + 2);
      graphics.setColor(1097185);
      graphics.fillRect(rowMargin + 2, y + lineHeight + 4, 240 - 2 * rowMargin - 4, lineHeight + 2);
      graphics.setColor(496568);
      graphics.drawRect(rowMargin + 2, y + lineHeight + 4, 240 - 2 * rowMargin - 4, lineHeight + 2);
      if(entry != null && entry.length >= 3) {
         graphics.setColor(16777215);
         graphics.drawString(entry[0], rowMargin + 2, y + 2, 20);
         graphics.setColor(364199);
         // The clip starts just past the rank badge and runs to the right margin, so a long name
         // is cut off instead of being drawn over the badge.
         graphics.setClip(rowMargin + 2 + graphics.getFont().stringWidth(entry[0]) + 2, y + 1, 240 - rowMargin - (rowMargin + 2 + graphics.getFont().stringWidth(entry[0]) + 2), lineHeight + 2);
         graphics.drawString(entry[1], 120 + graphics.getFont().stringWidth(entry[0]) + 1, y + 1, 17);
         graphics.setColor(16777215);
         graphics.setClip(rowMargin + 2, y + lineHeight + 4, 240 - 2 * rowMargin - 4, lineHeight + 2);
         graphics.drawString(entry[2], 120, y + lineHeight + 4 + 1, 17);
         // Restores the full-screen clip so that the next row and later drawing are not limited.
         graphics.setClip(0, 0, 240, 320);
      }

   }
}
