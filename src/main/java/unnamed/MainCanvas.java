/*
 * Status canvas whose constructor starts two HttpRequestTask downloads of the pay history URL,
 * with modes 1 and 2, and a thread that repaints every 10 ms without end. paint clears the screen
 * to white, lets DownloadThread paint, then draws statusLine, detailLine, the progress figure and
 * the static info and URL strings at fixed heights. The static strings are shared by all instances
 * and set from other code through the setters.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas implements Runnable, CommandListener {
   public ActionHandler model;
   public HttpRequestTask loader;
   Command exitCommand;
   public Thread thread;
   public static String statusLine;
   public static String detailLine;
   private String payHistoryUrl;
   public static String info;
   public static String url0;
   public static String url1;

   public MainCanvas() {
      this.exitCommand = new Command("退出", Command.EXIT, 1);
      String testHost = MainMidlet.instance.getAppProperty("testHost");
      // The testHost application property, trimmed, replaces the built-in host when it is present.
      this.payHistoryUrl = "http://" + (testHost != null ? testHost.trim() : "test.bookstore.example:8080") + "/reader/payhistory.action?uid=105";
      this.addCommand(this.exitCommand);
      this.setCommandListener(this);
      this.model = new DownloadThread();
      this.loader = new HttpRequestTask(this.model, this.payHistoryUrl, (byte)1);
      this.loader.start();
      // The second task replaces model and loader, so drawProgress reads the second
      // DownloadThread; the first task has already been started.
      this.model = new DownloadThread();
      this.loader = new HttpRequestTask(this.model, this.payHistoryUrl, (byte)2);
      this.loader.start();
      this.thread = new Thread(this);
      this.thread.start();
   }

   public static void setInfo(String info) {
      MainCanvas.info = info;
   }

   public static void setUrl0(String url0) {
      MainCanvas.url0 = url0;
   }

   public static void setUrl1(String url1) {
      MainCanvas.url1 = url1;
   }

   public void commandAction(Command command, Displayable displayable) {
      if(command == this.exitCommand) {
         MainMidlet.instance.notifyDestroyed();
      }

   }

   protected void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      DownloadThread.paint(g);
      this.drawProgress(g);
      if(this.info != null) {
         g.setColor(35059);
         g.drawString(this.info, 0, 40, 0);
      }

      if(this.url0 != null) {
         g.setColor(4595);
         g.drawString(this.url0, 0, 100, 0);
      }

      if(this.url1 != null) {
         g.setColor(4595);
         g.drawString(this.url1, 0, 140, 0);
      }

   }

   public void drawProgress(Graphics g) {
      g.setColor(16711935);
      g.drawString(statusLine, 0, 30, 0);
      g.drawString(detailLine, 0, 60, 0);
      int percent = 0;
      if(this.model != null) {
         // The value from getResponseCode is shown as the percentage figure.
         percent = this.model.getResponseCode();
      }

      g.drawString("下载进度：" + percent + "%", 0, 120, 0);
   }

   public void run() {
      while(true) {
         try {
            // Exceptions are printed and the loop continues, so the thread never ends.
            Thread.sleep(10L);
            this.repaint();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   static {
      // Non-null defaults, since drawString throws on a null string in drawProgress.
      statusLine = "";
      detailLine = "";
      info = "null";
      url0 = "URL0";
      url1 = "URL1";
   }
}
