/*
 * Shows a centred splash image on a white full-screen canvas while a background thread loads the
 * sorted books from the shelf, hands them to the shelf screen, reads the page-size property and
 * initialises the message center. When the shelf screen was set up, the thread switches the
 * display to the shared application canvas showing that screen and drops the splash image.
 */
package unnamed;

import com.seltalix.midlet.ReaderMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends Canvas implements Runnable{
	Vector books=null;
	private Image splashImage;
	private Thread loaderThread;
	private boolean loaded;
	private BaseScreen nextScreen;
	public LoadingCanvas(){
		try{
		loadImage();
		this.setTitle("加载中");
		this.setFullScreenMode(true);
		loaderThread=new Thread(this);
		loaderThread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void loadImage() {
		try{
		if(splashImage==null)splashImage=Image.createImage("/loading.png");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void drawSplash(Graphics g) {
		// Anchor 3 combines HCENTER and VCENTER, so the image's midpoint lands at half the width
		// and height.
		if(splashImage!=null) g.drawImage(splashImage, this.getWidth()>>1, this.getHeight()>>1,3);
	}
	private void loadBooks() {
		try{
		books=AppContext.shelf.getSortedBooks();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void initDb() {
		try{
		MessageCenter.getInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void openMainScreen() {
		try{
		// If loading the books failed, books is null, nextScreen stays unset and run leaves the
		// splash showing.
		if(books!=null) {	
			nextScreen= ShelfScreen.getInstance();
			ShelfScreen.getInstance().setBooks(books);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void loadConfig() {
		
	}
	private void loadExtras() {
		
	}
	public void run(){
		try{
		loadBooks();
		loadConfig();
		loadExtras();
		openMainScreen();	
		BookListScreen.readPageSizeProperty();
		initDb();
		loaded=true;
		if (nextScreen != null) {
			ReaderMidlet.display.setCurrent(AppContext.canvas);
			AppContext.canvas.show(nextScreen);
			if(splashImage!=null) splashImage=null;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void clearBackground( Graphics g ) {
		g.setColor( 0x00FFFFFF );
		g.fillRect( 0, 0, getWidth(), getHeight() );
	}
	protected void paint(Graphics g) {
		try{
		this.clearBackground(g);
		drawSplash(g);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
