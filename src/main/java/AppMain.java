import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.PhoneSystem;

/**
 * i-appli entry class: start() reads launch arguments into static fields that GameCanvas and
 * others read, then hands control to the canvas thread.
 */
public class AppMain extends IApplication {

	// 游戏主要类的实例化对像
	public static GameCanvas canvas = null;

	// 下载地址 (URL)
	public static String sourceUrl = null;

	// 参数
	public static String[] args = null;

	// 游戏入口
	public static String entry = null;

	// 屏幕宽度 (Width)
	public static int width = 0;

	// 屏幕高度 (Height)
	public static int height = 0;

	// OPTION
	public static int option = 0;

	// 素材库地址
	public static String baseUrl = null;

	// 移植参数
	public static boolean flag = false;

	// 后缀, "0" 表示无后缀
	public static String suffix = null;
	
	// 为 true 时在 resume 中重新恢复画布
	public static boolean needsResume = false;
	
	/**
	 * 程序的主入口。由系统参数初始化后，启动 Canvas
	 * @see com.nttdocomo.ui.IApplication#start()
	 */
	public void start() {

		// Arguments 0 to 7 must all be present; fewer throws ArrayIndexOutOfBoundsException.
		sourceUrl = this.getSourceURL();

		// 参数
		args = this.getArgs();
		
		// 游戏入口
		entry = args[0];

		// 屏幕宽度 (Width)
		width = Integer.parseInt(args[1]);

		// 屏幕高度 (Height)
		height = Integer.parseInt(args[2]);

		// 素材库地址
		baseUrl = args[3];

		option = Integer.parseInt(args[4]);

		if (args[5].equals("true")) {
		}

		// Only the exact lowercase string "true" sets flag; any other value leaves it false.
		if (args[6].equals("true")) {
			flag = true;
		}

		suffix = args[7];
		
		// Argument 7 equal to "0" means no suffix, so it becomes the empty string.
		if (args[7].equals("0")) {
			suffix = "";
		}
		
		// 初始化画布
		canvas = new GameCanvas();
		// 传自身给画布
		GameCanvas.core = this;
		System.gc();

		Display.setCurrent(canvas);


		// 游戏主轴心
		Thread t = new Thread(canvas);
		// 执行循环
		t.start();
	}

	public void resume() {
		if (needsResume) {
			canvas.restartAudio();
			// Only writes attribute 0 back when it already reads 1.
			if (PhoneSystem.getAttribute(0) == 1) {
				PhoneSystem.setAttribute(0, 1);
			}
		}
	}

}
