/*
 * Runs the whole game on one full-screen canvas. A background thread asks for a repaint about
 * every 100 ms, and each paint first draws the current screen and then advances its logic, so
 * drawing and updating alternate once per frame. screenState picks the screen and subState its
 * phase: 1 sets up, 3 is the interactive phase, and 5 commits a choice and moves on; the battle
 * screen adds 4 (pause), 6 and 7 (story pages), 8 (versus result) and 9 (defeat). Key callbacks
 * only store the latest code, and the update methods read and clear it. Battle data sits in int
 * arrays indexed by side, 0 for the top lane and 1 for the bottom lane. Images load lazily into a
 * shared array, and the high scores, sound setting and unlocked stage count are kept as seven int
 * records in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia full-screen canvas so the soft keys arrive as plain key codes, and is the
 * Runnable behind the repaint loop that startThread launches.
 */
public class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Owning MIDlet; exitGame calls destroyApp and notifyDestroyed on it and then drops the
	 * reference.
	 */
	Midlet midlet = null;
	/**
	 * Thread created by startThread; stopThread only sets this field to null.
	 */
	Thread gameThread = null;
	/**
	 * Every load and save method reopens this store by name, and on success closes it again before
	 * returning.
	 */
	RecordStore recordStore;
	
	/**
	 * Keys 3, 6, 9 and # go to heldKey for the bottom fighter, and all other keys go to
	 * pressedKey. Each field holds only the most recent code, so a newer press replaces one that
	 * has not been handled yet. A release or the handling update method sets the field back to 0.
	 */
	int pressedKey, heldKey;
	/**
	 * KEY_SOFT_LEFT (-6) and KEY_SOFT_RIGHT (-7) are the left and right soft-key codes of the Nokia
	 * FullCanvas. The update methods also use -1 up, -2 down, -3 left, -4 right and -5 for the
	 * centre select key. KEY_STAR and the KEY_NUMn values are the character codes the keypad
	 * reports.
	 */
	public static final int 
		KEY_STAR = 42, KEY_POUND = '#', KEY_NUM0 = '0',
		KEY_NUM1 = '1', KEY_NUM2 = '2', KEY_NUM3 = '3',
		KEY_NUM4 = '4', KEY_NUM5 = '5', KEY_NUM6 = '6',
		KEY_NUM7 = '7', KEY_NUM8 = '8', KEY_NUM9 = '9',
		KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;

	/**
	 * One of the SCREEN_ constants; renderScreen and updateScreen both switch on it.
	 */
	int screenState;
	int reservedState;
	/**
	 * Phase within the current screen. Most draw methods only draw in phase 3, so in phases 1 and
	 * 5 the previous frame's picture stays on screen for that frame.
	 */
	int subState;
	/**
	 * The phase to go back to when the pause menu resumes; it is set when play pauses in phase 3.
	 */
	int savedSubState;
	/**
	 * Frame counter for the intro splash sequence in drawIntro.
	 */
	int animCounter;
	
	/**
	 * WIDTH_SCREEN and HEIGHT_SCREEN are the full drawing area; drawRegion resets the clip to this
	 * rectangle after every blit.
	 */
	public static final int 
		SCREEN_LOGO = 1, SCREEN_TITLE = 2, SCREEN_HELP = 3, SCREEN_OPTIONS = 4,
		SCREEN_RANKING = 5, SCREEN_BATTLE = 6, SCREEN_MODE_MENU = 7, SCREEN_LEFT_FIGHTER = 8,
		SCREEN_RIGHT_FIGHTER = 9, SCREEN_STAGE_SELECT = 10,
		WIDTH_SCREEN = 176, HEIGHT_SCREEN = 208;
	
	/**
	 * One slot per IMAGE_NAMES entry (IMAGE_COUNT = 38). Slot numbers follow that list, so 23 is
	 * "explosion" and 36 is "num".
	 */
	Image[] images;
	/**
	 * Indices into both images and IMAGE_NAMES, so the two lists must keep the same order. For
	 * example, IMG_NUM = 36 loads "num.png".
	 */
	public static final int
		IMG_INTRO1 = 0, IMG_INTRO2 = 1, IMG_LOGO = 2, IMG_BG0 = 3, IMG_BG1 = 4,
		IMG_BG2 = 5, IMG_BG3 = 6, IMG_BG4 = 7, IMG_PLAYER0 = 8, IMG_PLAYER1 = 9,
		IMG_PLAYER2 = 10, IMG_PLAYER3 = 11, IMG_PLAYER4 = 12, IMG_PLAYER5 = 13, IMG_PORTRAIT0 = 14,
		IMG_PORTRAIT1 = 15, IMG_PORTRAIT2 = 16, IMG_PORTRAIT3 = 17, IMG_PORTRAIT4 = 18, IMG_PORTRAIT5 = 19,
		IMG_MAP = 20, IMG_LIFE = 21, IMG_ELEMENT = 22, IMG_EXPLOSION = 23, IMG_ATTACK_BG = 24,
		IMG_ATTACK_AIM = 25, IMG_ATTACK_WEAPON = 26, IMG_SCENARIO = 27, IMG_TALK = 28, IMG_MENU_BG = 29,
		IMG_MENU = 30, IMG_MENU2 = 31, IMG_SELECT = 32, IMG_ACT = 33, IMG_STAGE = 34,
		IMG_PAUSE = 35, IMG_NUM = 36, IMG_NAME = 37, IMAGE_COUNT = 38;
	
	// Resource file names
	public static final String[] IMAGE_NAMES = {
		"monternet", "mdream", "logo",
		"bg0", "bg1", "bg2", "bg3", "bg4",
		"player0", "player1", "player2", "player3", "player4", "player5",
		"attack_p0", "attack_p1", "attack_p2", "attack_p3", "attack_p4", "attack_p5",
		"map", "life", "element", "explosion", "attack_bg", "attack_aim", "attack_weapon",
		"scenario", "talk", "menu_bg", "menu", "menu2",
		"select", "act", "stage", "pause", "num", "name"
	};
	
	/**
	 * Read 11 lines per page by drawHelpPage. The 55 entries fill exactly the five pages 0..4 that
	 * updateHelpPage allows.
	 */
	public static final String[] HELP_TEXT = {"      \u6e38\u620f\u4ecb\u7ecd",
		"\u884c\u661f\u7c73\u9c81\u5947\u4e9a\u5728\u4e00\u6b21\u6bc1",
		"\u706d\u6027\u7684\u6218\u4e89\u540e\u5bfc\u81f4\u80fd\u91cf",
		"\u6c34\u6676\u5931\u63a7\u800c\u5d29\u574f\u4e86\u3002",
		"\u5176\u4e0a\u7684\u90aa\u6076\u7ec4\u7ec7\u5947\u7f8e\u62c9",
		"\u6765\u5230\u4e86\u6d1b\u9a6c\uff0c\u5e76\u9634\u8c0b\u63a7",
		"\u5236\u6574\u4e2a\u6d1b\u9a6c\u884c\u661f\u3002",
		"\u575a\u6301\u6b63\u4e49\u7684\u4e3b\u4eba\u516c\u6770\u514b",
		"\u4e0d\u65ad\u5bf9\u6297\u7740\u5947\u7f8e\u62c9\u7684\u79cd", "\u79cd\u6076\u884c\u3002",
		"\u5728\u6218\u53cb\u51ef\u6587\u727a\u7272\u4e0d\u4e45\u4e4b",
		"\u540e\uff0c\u604b\u4eba\u827e\u8fbe\u4e5f\u5931\u8e2a\u4e86\u2026", "",
		"      \u6e38\u620f\u89c4\u5219\u8bf4\u660e",
		"\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u53d1\u5c55\u6545\u4e8b",
		"\u5267\u60c5\u7684\u5355\u4eba\u6a21\u5f0f\u548c\u652f\u6301",
		"\u5355\u673a\u53cc\u4eba\u5bf9\u6218\u7684\u5bf9\u6218\u6a21", "\u5f0f\u3002",
		"\u6e38\u620f\u4e2d\u73a9\u5bb6\u9700\u8981\u4e00\u8def\u8eb2", "\u907f\u969c\u788d\u7269\uff0c",
		"\u53ef\u901a\u8fc7\u6d88\u8017\u79ef\u7d2f\u7684\u80fd\u91cf",
		"\u6765\u52a0\u901f\u6216\u8005\u653b\u51fb\u5bf9\u624b\uff0c",
		"\u6bd4\u5bf9\u624b\u65e9\u5230\u8fbe\u76ee\u7684\u5730\u6216",
		"\u8005\u51fb\u8d25\u5bf9\u624b\u5c31\u53ef\u4ee5\u8d62\u5f97", "\u80dc\u5229\u3002",
		"\u969c\u788d\u7269\u5305\u62ec\u5916\u661f\u5efa\u7b51\uff0c",
		"\u91d1\u5c5e\u6f02\u6d6e\u7269\uff0c\u884c\u661f\u788e\u7247\uff0c",
		"\u6d1b\u9a6c\u6c34\u6676\u7b49\u3002", "", "       \u6e38\u620f\u64cd\u4f5c\u8bf4\u660e",
		"\u83dc\u5355\u4e2d", "\u65b9\u5411\u952e\uff1a\u9009\u62e9", "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a",
		"\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u8fd4\u56de", "OK\u952e\uff1a\u786e\u5b9a", "\u6e38\u620f\u4e2d",
		"\u4e0a\u952e/1\u952e\uff1a1P\u4e0a\u79fb", "\u4e0b\u952e/4\u952e\uff1a1P\u4e0b\u79fb",
		"\u5de6\u952e/7\u952e\uff1a1P\u653b\u51fb", "\u53f3\u952e/*\u952e\uff1a1P\u52a0\u901f",
		"3\u952e\uff1a2P\u4e0a\u79fb", "6\u952e\uff1a2P\u4e0b\u79fb", "9\u952e\uff1a2P\u653b\u51fb",
		"#\u952e\uff1a2P\u52a0\u901f", "\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6682\u505c\u83dc\u5355",
		"\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", "OK\u952e\uff1a\u786e\u5b9a", "       \u5ba2\u670d\u4fe1\u606f",
		"\u516c\u53f8\u540d\u79f0\uff1a\u793a\u4f8b\u6e38\u620f", "\u5ba2\u670d\u7535\u8bdd\uff1a", "0000-00000000",
		"\u5ba2\u670dEmail\uff1a", "support@game.example", "\u7f51\u7ad9\uff1a", "www.game.example"
	};
	
	/**
	 * Twelve lines per stage; drawPreStageStory shows entries stageIndex*12 to stageIndex*12+11,
	 * so the 60 entries cover stages 0..4.
	 */
	public static final String[] STORY_TEXT = {"\u6770\u514b\u4e86\u89e3\u5230\u5947\u7f8e\u62c9\u6b63\u5728",
		"\u56db\u5904\u5bfb\u627e\u201c\u4f50\u54c8\u800c\u201d\u7684",
		"\u4e0b\u843d\u3002\u4ece\u7236\u4eb2\u7684\u65e5\u8bb0\u4e2d",
		"\u5f97\u77e5\uff0c\u795e\u79d8\u7684\u201c\u4f50\u54c8\u800c\u201d",
		"\u85cf\u5728\u6d1b\u9a6c\u7684\u6838\u5fc3\u201c\u80fd\u91cf",
		"\u57ce\u5821\u201d\uff0c\u4e8e\u662f\u6770\u514b\u524d\u53bb", "\u8c03\u67e5\u3002",
		"\u6b7b\u5bf9\u5934\u59c6\u8d5b\u4e5f\u8d76\u6765\u62a2\u593a\uff0c",
		"\u4e00\u573a\u5f3a\u8005\u7684\u8f83\u91cf\u5c55\u5f00\u4e86\u3002", "", "", "",
		"\u6770\u514b\u62ff\u5230\u4e86\u201c\u4f50\u54c8\u800c\u201d\uff0c",
		"\u5fc5\u987b\u524d\u5f80\u201c\u5931\u843d\u5929\u5802\u201d",
		"\u7684\u57fa\u5730\u624d\u80fd\u591f\u89e3\u6790\u3002\u4f46",
		"\u662f\u88ab\u963f\u9c81\u8d1d\u591a\u63a7\u5236\u7684\u827e",
		"\u8fbe\u5728\u5931\u8e2a\u4e86\u4e24\u5e74\u4e4b\u540e\u7a81",
		"\u7136\u51fa\u73b0\uff0c\u800c\u4e14\u4e00\u53cd\u604b\u4eba",
		"\u7684\u9762\u76ee\uff0c\u60f3\u8981\u963b\u6b62\u6770\u514b\u3002", "", "", "", "", "",
		"\u5728\u5206\u6790\u201c\u4f50\u54c8\u800c\u201d\u7684\u8fc7",
		"\u7a0b\u4e2d\uff0c\u6770\u514b\u88ab\u62c9\u5165\u4e00\u4e2a",
		"\u865a\u5e7b\u7684\u7a7a\u95f4\u3002\u539f\u6765\u662f\u51ef",
		"\u6587\u6f5c\u5165\u4e86\u57fa\u5730\u7684\u7535\u8111\u7cfb",
		"\u7edf\u3002\u4e24\u4eba\u53ea\u80fd\u51ed\u81ea\u5df1\u7684",
		"\u80fd\u529b\u5c3d\u5feb\u8dd1\u51fa\u8fd9\u4e2a\u865a\u5e7b",
		"\u4e16\u754c\uff0c\u4e0d\u7136\u5c06\u4f1a\u88ab\u56f0\u6b7b", "\u5176\u4e2d\u3002", "", "", "", "",
		"\u6770\u514b\u8ffd\u67e5\u5230\u963f\u9c81\u8d1d\u591a\u85cf",
		"\u5728\u4f4d\u4e8e\u6d1b\u9a6c\u5730\u4e0b\u7684\u5947\u7f8e",
		"\u62c9\u57fa\u5730\u201c\u7b2c\u4e8c\u7c73\u9c81\u5947\u4e9a\u201d\u3002",
		"\u963f\u9c81\u8d1d\u591a\u6d3e\u51fa\u6770\u514b\u7684\u514b",
		"\u9686\u4eba\u6797\u6765\u963b\u6b62\u6770\u514b\u5bf9\u6574",
		"\u4e2a\u8ba1\u5212\u7684\u5a01\u80c1\u3002", "", "", "", "", "", "",
		"\u539f\u6765\u201c\u4f50\u54c8\u800c\u201d\u63cf\u8ff0\u4e86",
		"\u53ef\u4ee5\u4ece\u80fd\u91cf\u6c34\u6676\u83b7\u5f97\u65e0",
		"\u7a77\u7684\u529b\u91cf\uff0c\u4f46\u662f\u7531\u4e8e\u5f00",
		"\u91c7\u80fd\u91cf\u6c34\u6676\u4f1a\u9020\u6210\u884c\u661f",
		"\u7684\u4e0d\u7a33\u5b9a\uff0c\u201c\u4f50\u54c8\u800c\u201d",
		"\u88ab\u5c01\u5370\u4e86\u8d77\u6765\u3002",
		"\u963f\u9c81\u8d1d\u591a\u5bf9\u80fd\u91cf\u6c34\u6676\u7684",
		"\u5f00\u91c7\uff0c\u5bfc\u81f4\u6d1b\u9a6c\u53d8\u5f97\u8d8a",
		"\u6765\u8d8a\u4e0d\u7a33\u5b9a\uff0c\u5730\u9762\u4e5f\u906d",
		"\u5230\u4e86\u6781\u5927\u7684\u7834\u574f\u3002",
		"\u6770\u514b\u627e\u5230\u963f\u9c81\u8d1d\u591a\uff0c\u5c55",
		"\u5f00\u4e86\u6700\u7ec8\u7684\u51b3\u6218\u3002"
	};
	
	/**
	 * Entries 0..24 are five lines per stage, shown after a story win by drawPostWinStory. Entries
	 * 25..29 are the fixed page that drawDefeatPage shows.
	 */
	public static final String[] ENDING_TEXT = {"\u6770\u514b\u62a2\u5148\u4e00\u6b65\u5230\u8fbe\u201c\u80fd",
		"\u91cf\u57ce\u5821\u201d\uff0c\u963b\u6b62\u4e86\u59c6\u8d5b",
		"\u63a7\u5236\u6d1b\u9a6c\u7684\u4f01\u56fe\u3002", "", "",
		"\u827e\u8fbe\u6e05\u9192\u4e86\u8fc7\u6765\u627e\u56de\u4e86",
		"\u4ee5\u524d\u7684\u8bb0\u5fc6\uff0c\u4f46\u662f\u660f\u4e86", "\u8fc7\u53bb\u3002", "", "",
		"\u6770\u514b\u6bd4\u51ef\u6587\u66f4\u5feb\u4e00\u6b65\u627e",
		"\u5230\u4e86\u51fa\u53e3\uff0c\u800c\u51ef\u6587\u6c38\u8fdc",
		"\u88ab\u56f0\u5728\u4e86\u8fd9\u4e2a\u865a\u5e7b\u7684\u4e16", "\u754c\u4e2d\u3002", "",
		"\u6797\u4e0d\u662f\u6770\u514b\u7684\u5bf9\u624b\uff0c\u540c",
		"\u65f6\u6770\u514b\u4ece\u6797\u53e3\u4e2d\u5f97\u77e5\u963f",
		"\u9c81\u8d1d\u591a\u5df2\u7ecf\u5728\u5f00\u91c7\u80fd\u91cf",
		"\u6c34\u6676\uff0c\u6d1b\u9a6c\u53d8\u5f97\u8d8a\u6765\u8d8a", "\u5371\u9669\u4e86\u3002",
		"\u6770\u514b\u6218\u80dc\u4e86\u963f\u9c81\u8d1d\u591a\uff0c",
		"\u5e76\u4e14\u6467\u6bc1\u4e86\u80fd\u91cf\u5f00\u91c7\u5de5",
		"\u5382\uff0c\u80fd\u91cf\u5de5\u5382\u5bfc\u81f4\u4e86\u5927",
		"\u7206\u70b8\uff0c\u7b2c\u4e8c\u7c73\u9c81\u5947\u4e9a\u4e5f", "\u6bc1\u706d\u4e86\u3002",
		"\u6770\u514b\u672a\u80fd\u53ca\u65f6\u62ef\u6551", "\u6d1b\u9a6c\uff0c\u4e00\u4e2a\u9ed1\u6697\u7684",
		"\u65f6\u4ee3\u5373\u5c06\u6765\u4e34\uff0c\u6770",
		"\u514b\u5c06\u9762\u5bf9\u66f4\u5927\u7684\u6311\u6218\u3002", ""
	};
	
	// Dialogue text, indexed by [stageIndex][line index]
	public static final String[][] DIALOG_TEXT = {
		{"\u8001\u5bf9\u624b\u6211\u4eec\u53c8\u89c1",
			"\u9762\u4e86\uff0c\u6ca1\u60f3\u5230\u5728", "\u6d1b\u9a6c\u53c8\u89c1\u5230\u4f60\u3002",
			"\u5f88\u4e0d\u6b22\u8fce\u6211\u8fd9\u6837", "\u7684\u5e7d\u7075\u5427\uff0c\u4e0d\u597d",
			"\u610f\u601d\uff0c\u6211\u4e0d\u4f1a\u8ba9", "\u4f60\u7684\u9634\u8c0b\u5f97\u901e\u3002",
			"\u6770\u514b\u8fd9\u6b21\u7b97\u4f60\u8d70", "\u8fd0\uff0c\u6211\u4eec\u4e0b\u6b21\u518d", "\u89c1\uff01",
			"\u6211\u4eec\u8d70\u7740\u77a7\u5427\u3002"},
		{"\u6770\u514b\uff0c\u5feb\u628a\u201c\u4f50", "\u54c8\u800c\u201d\u4ea4\u51fa\u6765\uff0c",
			"\u4f60\u522b\u60f3\u4ece\u6211\u8fd9\u91cc", "\u9003\u8d70\u3002",
			"\u827e\u8fbe\uff0c\u4f60\u4e3a\u4ec0\u4e48", "\u4f1a\u53d8\u6210\u8fd9\u6837\u3002\u6211",
			"\u8981\u53bb\u7c89\u788e\u5947\u7f8e\u62c9", "\u7684\u9634\u8c0b\uff0c\u4f60\u4e0d\u8981",
			"\u963b\u6b62\u6211\uff01", "\u827e\u8fbe\uff0c\u6ca1\u4e8b\u5427\uff1f", "\u5bf9\u4e0d\u8d77\u2026"},
		{"\u8fd9\u662f\u4ec0\u4e48\u5730\u65b9\uff1f", "\u8fd9\u662f\u6211\u521b\u9020\u7684\u4e16",
			"\u754c\uff0c\u5f88\u4e0d\u9519\u5427\uff01", "\u4f60\u60f3\u600e\u4e48\u6837\uff1f",
			"\u518d\u89c1\u4e86\u6770\u514b\uff0c\u4f60", "\u6c38\u8fdc\u7559\u5728\u8fd9\u4e2a\u865a",
			"\u5e7b\u7684\u7a7a\u95f4\u5427\uff0c\u4e0d", "\u8981\u59a8\u788d\u4e3b\u4eba\u7684\u8ba1", "\u5212\uff01",
			"\u4f60\u963b\u6b62\u4e0d\u4e86\u6211\uff0c", "\u6211\u4f1a\u627e\u5230\u51fa\u53e3\u51fa",
			"\u53bb\u7684\u3002", "\u8fd8\u662f\u4f60\u81ea\u5df1\u7559\u5728",
			"\u8fd9\u4e2a\u865a\u5e7b\u7684\u7a7a\u95f4", "\u5427\uff01", "\u6211\u5df2\u7ecf\u628a\u201c\u4f50\u54c8",
			"\u800c\u201d\u7684\u79d8\u5bc6\u53d1\u56de", "\u5947\u7f8e\u62c9\uff0c\u4e3b\u4eba\u4f1a",
			"\u9ad8\u5174\u7684\uff01"},
		{"\u6797\uff0c", "\u6211\u7684\u514b\u9686\u4eba\uff1f", "\u4e00\u5b9a\u53c8\u662f\u963f\u9c81\u8d1d",
			"\u591a\u5e72\u7684\u597d\u4e8b\u3002\u8bf7", "\u8ba9\u5f00\uff0c\u6211\u4e00\u5b9a\u8981",
			"\u963b\u6b62\u963f\u9c81\u8d1d\u591a\u7684", "\u9634\u8c0b\u3002",
			"\u6211\u4eec\u4e00\u5b9a\u8981\u6bd4\u51fa", "\u4e2a\u9ad8\u4f4e\u6765\uff0c\u4f60\u5148",
			"\u5230\u8fbe\u7b2c\u4e8c\u7c73\u9c81\u5947", "\u4e9a\uff0c\u6211\u5c31\u4e0d\u963b\u788d", "\u4f60\u3002",
			"\u4e3a\u4ec0\u4e48\u6d1b\u9a6c\u53d8\u5f97", "\u4e0d\u7a33\u5b9a\u4e86\uff1f",
			"\u5df2\u7ecf\u592a\u8fdf\u4e86\uff0c\u963f", "\u9c81\u8d1d\u591a\u4f7f\u7528\u201c\u4f50",
			"\u54c8\u800c\u201d\u7684\u79d8\u5bc6\u6280", "\u672f\uff0c\u6b63\u5728\u8086\u610f\u5f00",
			"\u91c7\u6d1b\u9a6c\u7684\u80fd\u91cf\u6c34", "\u6676\u3002"},
		{"\u6770\u514b\uff0c", "\u597d\u4e45\u4e0d\u89c1\u3002", "\u963f\u9c81\u8d1d\u591a\uff0c\u5f88\u62b1",
			"\u6b49\u6211\u53c8\u5728\u6700\u4e0d\u8be5", "\u51fa\u73b0\u7684\u65f6\u5019\u51fa\u73b0", "\u4e86\u3002",
			"\u8fd9\u6b21\u4f60\u963b\u6321\u4e0d\u4e86", "\u6211\u7684\u6210\u529f\uff0c\u60f3\u5c1d",
			"\u5c1d\u6211\u7684\u6d1b\u9a6c\u6c34\u6676", "\u70ae\u5f39\u5417\uff01\uff1f",
			"\u8fd9\u4e0d\u53ef\u80fd\uff0c", "\u4e0d\u53ef\u80fd\uff0c\u6211\u7684\u68a6",
			"\u60f3\u5c31\u5feb\u5b8c\u6210\u4e86\uff01"}
	};

	// Dialogue, settings and ranking state
	int menuPage;
	/**
	 * Indices of the dialogue lines currently shown, as [box][row] into DIALOG_TEXT[stageIndex].
	 * Box 0 is the top speech box and box 1 the bottom one, and -1 leaves a row empty. A new all
	 * -1 array is created before each story sequence.
	 */
	int[][] menuSelection;
	/**
	 * 0 means music on: playMusicOnce, playMusicLoop and resumeMusic only act while it is 0. The
	 * options screen flips it between 0 and 1, and it is stored as record 6.
	 */
	int soundOn;
	/**
	 * Five best scores in descending order, stored as records 1..5. Being static, the values live
	 * in the class, not in one canvas.
	 */
	public static int[] highScores = new int[5];
	/**
	 * Current help page, kept in 0..4 by updateHelpPage.
	 */
	int helpPage;

	// Stage data
	int stageIndex;
	/**
	 * Number of unlocked stages, read from record 7 and raised to at least 1 on load. Each story
	 * win adds one, up to 5. Stage select allows 0..stageCount-1, and fighter select allows
	 * characters 0..stageCount.
	 */
	int stageCount;
	/**
	 * 0 while a battle is running, 1 when side 0 has lost and 2 when side 0 has won.
	 * loadBattleState sets it back to 0.
	 */
	int resultKind;
	/**
	 * Horizontal scroll offsets of the four background layers. The X pair drives the top lane and
	 * the Y pair the bottom lane. scrollBackground wraps each one to 0 at worldWidth.
	 */
	int bgOffsetX1, bgOffsetX2, bgOffsetY1, bgOffsetY2;
	/**
	 * Per-frame speeds of those layers: 3 and 5 normally, 4 and 8 while that side is boosting (set
	 * each frame by updateCharge). bgSpeedX1 and bgSpeedY1 also drive map progress in
	 * updateMapScroll.
	 */
	int bgSpeedX1, bgSpeedX2, bgSpeedY1, bgSpeedY2;
	/**
	 * Set to 176 by setupBackground. It is both the wrap width of the offsets and the width of
	 * each background blit.
	 */
	int worldWidth;
	/**
	 * Set to 117 by setupBackground. Both lane cameras are capped at screenLimit - 96 = 21 pixels.
	 */
	int screenLimit;
	/**
	 * The top lane covers y 0..95 and the bottom lane starts at y 112. The 16-pixel strip between
	 * them holds the progress map drawn by drawStatusBars.
	 */
	public static final int
			FIELD_TOP = 96, FIELD_BOTTOM = 112;
	
	// Stage state
	int cameraY, cameraX, cursorIndex, newRecordRank, gameMode;
	/**
	 * Character indices chosen for side 0 and side 1. In story mode initFighterStats overwrites
	 * them with 0 and stageIndex + 1.
	 */
	int selectedSkill, selectedSkill2;
	/**
	 * Scores per side. Only stageScores[0] is ever inserted into the high scores.
	 */
	int[] stageScores;
	/**
	 * Side 0's score after the last story win. Restarting from the pause menu resets
	 * stageScores[0] to this value, so points earned in the abandoned attempt are dropped.
	 */
	int lastScore;
	/**
	 * Becomes 1 once either side's progress reaches mapWidth. From then on updateMapScroll returns
	 * at once, so no more map enemies spawn. loadBattleState sets it back to 0.
	 */
	int scrollDone = 0;
	
	/**
	 * Two identical copies of the stage map, as [side][row][column]. Each side zeroes a cell when
	 * its enemy spawns, so both lanes get every enemy once, each at its own pace.
	 */
	byte[][][] mapData;
	/**
	 * mapWidth and mapRows come from the first two bytes of the map file. scrollColumn is side 0's
	 * progress in columns and scrollRow is side 1's. The two tick fields collect speed until a
	 * column is crossed.
	 */
	int mapRows, mapWidth, scrollColumn, scrollRow, scrollTickX, scrollTickY;
	
	/**
	 * Boost state per side. While true, updateCharge speeds up that lane's background and
	 * progress, drains 2 energy per frame, and ends the boost when energy runs out. Right or *
	 * toggles it for side 0, and # for side 1.
	 */
	boolean playerGuarding, enemyGuarding;
	/**
	 * True while a side is aiming its special attack. It starts when that side spends a full 200
	 * energy and ends when the attack is fired or after 30 frames of aiming.
	 */
	boolean playerShaking, enemyShaking;
	/**
	 * True while the attack cut-in of a side is showing. During that time updateBattle only runs
	 * updateSpeech, so play is frozen.
	 */
	boolean playerBubbleShown, enemyBubbleShown;
	/**
	 * The bonus flags are 1 when the aim was released near the centre, and only such shots can hit
	 * in updateEffects. bubbleTimer counts the frames of the cut-in that is showing.
	 */
	int playerBonusFlag, enemyBonusFlag, bubbleTimer;
	
	/**
	 * Used in the code as plain 0, 1 and 2: indices, flags and sound settings.
	 */
	public static final int
			ZERO_PAD = 0, ONE_PAD = 1, TWO_PAD = 2, LEFT_DIR = 3;
	/**
	 * Attack projectile per target side: [0] active (1), [1] x, [2] direction (3 moves left, 4
	 * right), [3] bonus flag. Slot i is the shot aimed at side i, so the attack of side 0 fills
	 * slot 1.
	 */
	int[][] bubbleState = { {0, 0, 0, 0}, {0, 0, 0, 0} };
	
	/**
	 * Aim wobble per attacking side: [0] horizontal offset in -6..6, [1] vertical offset, [2]
	 * vertical direction (2 down, 1 up), [3] phase counter 0..15, [4] frames since aiming began.
	 */
	int[][] shakeState = { {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0} };
	
	/**
	 * Fixed number of enemy slots per side. A slot is free when its [0] is 0.
	 */
	public static final int ENEMY_MAX = 30;
	// Per enemy: [0] map code, [1] x, [2] y, [3] image, [4] type, [5] unused, [6] life, [7] step, [8] frame, [9] direction
	int[][][] enemies = new int[2][ENEMY_MAX][10];
	/**
	 * Rebuilt by addEnemy on every call for the current stage. Row (map code - 1) holds {enemy
	 * type, speed, life, direction}.
	 */
	int[][] spawnDefs;
	
	// Enemy type definitions
	int[][] enemyTable = {
			{22, 0, 14, 16, 2, 2, 10, 11},
			{0, 0, 11, 11, 1, 1, 9, 9},
			{11, 0, 11, 11, 1, 1, 9, 9},
			{50, 0, 30, 29, 4, 3, 25, 22},
			{31, 22, 24, 21, 1, 2, 22, 15},
			{15, 24, 16, 16, 1, 1, 14, 14},
			{0, 24, 14, 15, 1, 1, 12, 13}
		};
	
	// Per fighter: [0] character, [1] x, [2] y, [3] image, [4..7] hit box, [8] AI direction,
	// [9] move step, [10] health, [11] energy, [12] attack damage, [13] energy tick, [14] frame
	int[][] unitStats = new int[2][15];
	
	/**
	 * Starting health for each character index, and also the cap for health pickups in
	 * updateEnemies.
	 */
	public static final int[] maxHealth = {100, 80, 90, 110, 120, 120};
	/**
	 * Field positions inside each frameTable entry.
	 */
	public static final int
			FRAME_X = 0, FRAME_Y = 1, FRAME_W = 2, FRAME_H = 3;
	
	// Frame data for each fighter [type][animation][x/y/width/height]
	public static final int[][][] frameTable = {
			{{0, 0, 26, 17}, {27, 0, 26, 17}, {54, 0, 26, 17}},
			{{0, 0, 26, 16}, {27, 0, 26, 16}, {54, 0, 26, 16}},
			{{0, 0, 28, 18}, {29, 0, 28, 18}, {58, 0, 28, 18}},
			{{0, 0, 27, 19}, {27, 0, 27, 19}, {54, 0, 27, 19}},
			{{0, 0, 26, 17}, {27, 0, 26, 17}, {54, 0, 26, 17}},
			{{0, 0, 33, 18}, {34, 0, 33, 18}, {68, 0, 33, 18}}
		};

	/**
	 * Size of the shared pool of debris and explosion effects, so at most 20 can be live at once.
	 */
	public static final int PARTICLE_COUNT = 20;
	// Per particle: [0] kind, [1] x, [2] y, [3] speed, [4] direction, [5] frame
	int[][] particles = new int[PARTICLE_COUNT][6];
	
	/**
	 * Number of speed-line slots per lane.
	 */
	public static final int
			SPEED_LINE_COUNT = 20;
	
	// Speed lines: [0] kind, [1] x, [2] y, [3] speed
	int[][][] effects = new int[2][SPEED_LINE_COUNT][4];
	/**
	 * Shared by the spawnParticles calls for both sides, so it advances twice per frame.
	 */
	int spawnTimer = 0;
	/**
	 * Cycles 0, 1, 2 in drawRanking to make a new record blink.
	 */
	int animFrame = 0;
	
	/**
	 * The single music player, or null when none exists. The play methods do nothing while a
	 * player exists, so callers run closeMusic first.
	 */
	Player player;

	/**
	 * Builds the canvas with the game on its logo screen. An exception from initGame is printed
	 * and construction still completes.
	 */
	public GameCanvas(Midlet midlet) {
		super();
		try {
			this.midlet = midlet;
			initGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new thread on run() each time it is called.
	 */
	synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Only sets the field to null.
	 */
	synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * Ends the application through the owning MIDlet and then drops the reference.
	 */
	public void exitGame() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		midlet = null;
	}

	/**
	 * Sleeps about 100 ms and then asks for a repaint, for roughly ten frames a second. Game logic
	 * runs inside paint, so game speed follows this rate. An interrupted sleep is ignored.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			repaint();
		}
	}

	/**
	 * Drawing comes before the update, so a phase change made by an update is first seen on the
	 * next frame's draw.
	 */
	public void paint(Graphics g) {
		renderScreen(g);
		updateScreen();
	}

	/**
	 * Splits one keypad between two players: 3, 6, 9 and # belong to the bottom fighter and all
	 * other keys to the top fighter and the menus.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9 || keyCode == KEY_POUND)
			heldKey = keyCode;
		else
			pressedKey = keyCode;
	}

	/**
	 * Releasing any key of a group clears that group's field, even if another key of the same
	 * group is still held.
	 */
	protected void keyReleased(int keyCode) {
		if (keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9 || keyCode == KEY_POUND)
			heldKey = 0;
		else
			pressedKey = 0;
	}

	/**
	 * Repeats are ignored; held movement works because the movement keys stay in pressedKey or
	 * heldKey until released.
	 */
	protected void keyRepeated(int keyCode) {
	}

	public void showNotify() {
	}

	/**
	 * Pauses only during active play (phase 3) and stores 3 as the phase to resume into. On any
	 * other screen or phase it only stops the music. Clearing pressedKey stops a key held when the
	 * app was hidden from acting on the pause menu.
	 */
	public void hideNotify() {
		// Pause game when app goes to background
		if (screenState == SCREEN_BATTLE && subState == 3) {
			savedSubState = subState;
			subState = 4;
			pauseMusic();
			pressedKey = 0;
		} else {
			pauseMusic();
		}
	}

	/**
	 * Creates an empty image cache and starts on the logo screen in phase 1.
	 */
	public void initGame() {
		images = new Image[IMAGE_COUNT];
		screenState = SCREEN_LOGO;
		subState = 1;
	}

	/**
	 * Dispatches by screen. SCREEN_LOGO is handled only here, because drawIntro also advances the
	 * intro's own state.
	 */
	public void renderScreen(Graphics g) {
		switch (screenState) {
		case SCREEN_LOGO:
			drawIntro(g);
			break;

		case SCREEN_TITLE:
			drawTitle(g);
			break;

		case SCREEN_HELP:
			drawHelpPage(g);
			break;

		case SCREEN_OPTIONS:
			drawOptions(g);
			break;

		case SCREEN_RANKING:
			drawRanking(g);
			break;

		case SCREEN_BATTLE:
			renderBattle(g);
			break;
			
		case SCREEN_MODE_MENU:
			drawModeMenu(g);
			break;

		case SCREEN_LEFT_FIGHTER:
			drawLeftFighterSelect(g);
			break;

		case SCREEN_RIGHT_FIGHTER:
			drawRightFighterSelect(g);
			break;
			
		case SCREEN_STAGE_SELECT:
			drawStageSelect(g);
			break;
		}
	}

	/**
	 * Runs after renderScreen on every paint. It has no case for SCREEN_LOGO, since the intro
	 * advances itself inside drawIntro.
	 */
	public void updateScreen() {
		switch (screenState) {
		case SCREEN_TITLE:
			updateTitle();
			break;

		case SCREEN_HELP:
			updateHelpPage();
			break;

		case SCREEN_OPTIONS:
			updateOptions();
			break;

		case SCREEN_RANKING:
			updateRanking();
			break;

		case SCREEN_BATTLE:
			updateBattle();
			break;

		case SCREEN_MODE_MENU:
			updateModeMenu();
			break;

		case SCREEN_LEFT_FIGHTER:
			updateLeftFighterSelect();
			break;

		case SCREEN_RIGHT_FIGHTER:
			updateRightFighterSelect();
			break;

		case SCREEN_STAGE_SELECT:
			updateStageSelect();
			break;
		}
	}

	/**
	 * Loads "/name.png" only if the slot is empty, so it can be called every frame without
	 * reloading. On failure it prints the name and the exception and leaves the slot null.
	 */
	public void loadImage(int imageIndex) {
		try {
			if (images[imageIndex] == null) {
				images[imageIndex] = Image.createImage("/" + IMAGE_NAMES[imageIndex] + ".png");
			}
		} catch (Exception e) {
			System.out.println(IMAGE_NAMES[imageIndex] + " Load Failed!");
			System.out.println(e);
		}
	}

	/**
	 * Sets the slot to null so the image can be collected; a later loadImage reads it again.
	 */
	public void releaseImage(int imageIndex) {
		if (images[imageIndex] != null) {
			images[imageIndex] = null;
		}
	}

	/**
	 * Splits value into eight decimal digits and draws the last minDigits of them from the 8x9
	 * digit strip, at source x digit*8. Example: value 1234 with minDigits 6 gives start 2 and
	 * draws 0,0,1,2,3,4 as "001234", over 48 pixels.
	 */
	public void drawNumber(Graphics g, int startX, int startY, int value, int minDigits) {
		int[] digits = new int[8];
		if (minDigits > 8)
			minDigits = 8;
		digits[0] = value / 10000000;
		digits[1] = (value / 1000000) % 10;
		digits[2] = (value / 100000) % 10;
		digits[3] = (value / 10000) % 10;
		digits[4] = (value / 1000) % 10;
		digits[5] = (value / 100) % 10;
		digits[6] = (value / 10) % 10;
		digits[7] = value % 10;
		// Leading zeros are kept, so minDigits is the exact number of digits drawn.
		int start = 8 - minDigits;
		for (int i = start; i < 8; i++) {
			drawRegion(g, images[IMG_NUM], startX, startY, digits[i] * 8, 0, 8, 9);
			startX += 8;
		}
	}

	/**
	 * Draws the w x h region at (u, v) of img to (x, y): the clip is set to the target rectangle
	 * and the whole image is drawn shifted by (-u, -v). A null image is skipped. The clip is reset
	 * to the full screen afterwards.
	 */
	public void drawRegion(Graphics g, Image img, int x, int y, int u, int v, int w, int h) {
		if (img == null) return;
		g.setClip(x, y, w, h);
		g.drawImage(img, x - u, y - v, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, WIDTH_SCREEN, HEIGHT_SCREEN);
	}

	/**
	 * Same clip-and-shift blit as drawRegion, but through the Nokia DirectGraphics API so a
	 * transform such as FLIP_HORIZONTAL is applied. drawFighterPanel passes the whole image with u
	 * and v at 0.
	 */
	public void drawRegionDirect(Graphics g, Image img, int x, int y, int u, int v, int w, int h, int transform) {
		if (img == null) return;
		g.setClip(x, y, w, h);
		DirectUtils.getDirectGraphics(g).drawImage(img, x - u, y - v, Graphics.TOP | Graphics.LEFT, transform);
		g.setClip(0, 0, WIDTH_SCREEN, HEIGHT_SCREEN);
	}

	/**
	 * Sets the medium system font on each call; the colour is whatever the caller set before.
	 */
	public void drawText(Graphics g, String text, int x, int y) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public void drawRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	public void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Phase 3 only. Character portraits sit in a grid three wide with a 65-pixel pitch. For
	 * example, selectedSkill 4 reads source (65, 65). The left arrow is hidden at 0 and the right
	 * arrow at stageCount, matching the range updateLeftFighterSelect allows.
	 */
	public void drawLeftFighterSelect(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, images[IMG_SCENARIO].getWidth(), images[IMG_SCENARIO].getHeight());
		drawRegion(g, images[IMG_NAME], 7, 8, 0, 0, images[IMG_NAME].getWidth(), images[IMG_NAME].getHeight());
		drawRegion(g, images[IMG_MENU2], 56, 95, 49, 120, 49, 23);
		drawRegion(g, images[IMG_MENU2], 117, 95, 74, 96, 10, 23);
		drawRectColor(g, 57, 127, 65, 65, 0xffffff);
		drawRegion(g, images[IMG_ACT], 58, 128, (selectedSkill % 3) * 65, (selectedSkill / 3) * 65, 64, 64);
		if (selectedSkill != 0)
			drawRegion(g, images[IMG_SELECT], 37, 156, 19, 0, 12, 13);
		if (selectedSkill != stageCount)
			drawRegion(g, images[IMG_SELECT], 131, 156, 32, 0, 12, 13);
	}

	/**
	 * Same layout as the left-side select, driven by selectedSkill2. The only difference is the
	 * 14-pixel label region at source x 84 instead of the 10-pixel one at 74; drawResultMenu picks
	 * between these same two regions by resultKind.
	 */
	public void drawRightFighterSelect(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, images[IMG_SCENARIO].getWidth(), images[IMG_SCENARIO].getHeight());
		drawRegion(g, images[IMG_NAME], 7, 8, 0, 0, images[IMG_NAME].getWidth(), images[IMG_NAME].getHeight());
		drawRegion(g, images[IMG_MENU2], 56, 95, 49, 120, 49, 23);
		drawRegion(g, images[IMG_MENU2], 117, 95, 84, 96, 14, 23);
		drawRectColor(g, 57, 127, 65, 65, 0xffffff);
		drawRegion(g, images[IMG_ACT], 58, 128, (selectedSkill2 % 3) * 65, (selectedSkill2 / 3) * 65, 64, 64);
		if (selectedSkill2 != 0)
			drawRegion(g, images[IMG_SELECT], 37, 156, 19, 0, 12, 13);
		if (selectedSkill2 != stageCount)
			drawRegion(g, images[IMG_SELECT], 131, 156, 32, 0, 12, 13);
	}

	/**
	 * Stage thumbnails sit 65 pixels apart in the stage image. The right arrow is hidden at
	 * stageCount - 1, the last stage that can be chosen.
	 */
	public void drawStageSelect(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, images[IMG_SCENARIO].getWidth(), images[IMG_SCENARIO].getHeight());
		drawRegion(g, images[IMG_NAME], 7, 8, 0, 0, images[IMG_NAME].getWidth(), images[IMG_NAME].getHeight());
		drawRegion(g, images[IMG_MENU2], 44, 94, 0, 0, 98, 23);
		drawRectColor(g, 57, 127, 65, 65, 0xffffff);
		drawRegion(g, images[IMG_STAGE], 58, 128, stageIndex * 65, 0, 64, 64);
		if (stageIndex != 0)
			drawRegion(g, images[IMG_SELECT], 37, 156, 19, 0, 12, 13);
		if (stageIndex != stageCount - 1)
			drawRegion(g, images[IMG_SELECT], 131, 156, 32, 0, 12, 13);
	}
	
	/**
	 * The selector is drawn at y 118 for story (gameMode 0) and y 153 for versus (gameMode 1).
	 */
	public void drawModeMenu(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, images[IMG_SCENARIO].getWidth(), images[IMG_SCENARIO].getHeight());
		drawRegion(g, images[IMG_NAME], 7, 8, 0, 0, images[IMG_NAME].getWidth(), images[IMG_NAME].getHeight());
		drawRegion(g, images[IMG_MENU2], 45, 115, 0, 24, 98, 23);
		drawRegion(g, images[IMG_MENU2], 45, 150, 0, 48, 98, 23);
		drawSelector(g, 20, 118 + 35 * gameMode);
	}

	/**
	 * Five menu items 18 pixels apart; for example, cursorIndex 4 puts the selector at y 175.
	 */
	public void drawTitle(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_MENU_BG], 0, 0, 0, 0, images[IMG_MENU_BG].getWidth(), images[IMG_MENU_BG].getHeight());
		drawRegion(g, images[IMG_MENU], 62, 104, 0, 0, images[IMG_MENU].getWidth(), images[IMG_MENU].getHeight());
		drawSelector(g, 41, 103 + 18 * cursorIndex);
	}

	public void drawHelpPage(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
		g.setColor(0xffff00);
		int line = 11, spacing = 16;
		for (int i = 0; i < line && i + helpPage * line < HELP_TEXT.length; i++)
			drawText(g, HELP_TEXT[i + helpPage * line], 7, i * spacing + 7);
		g.setColor(0xffffff);
		// Footer hint in white, since the colour was just changed from the yellow used for the
		// help text.
		drawText(g, "上/上页  下/下页", 30, 187);
	}

	/**
	 * The selection marker sits at x 27 when soundOn is 0 and at x 87 otherwise.
	 */
	public void drawOptions(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
		drawRegion(g, images[IMG_MENU2], 61, 15, 0, 196, 49, 23);
		drawRegion(g, images[IMG_MENU2], 50, 70, 50, 196, 24, 23);
		drawRegion(g, images[IMG_MENU2], 110, 70, 74, 196, 24, 23);
		if (soundOn == 0) {
			drawRegion(g, images[IMG_SELECT], 27, 72, 0, 0, 18, 18);
		} else {
			drawRegion(g, images[IMG_SELECT], 87, 72, 0, 0, 18, 18);
		}
	}

	/**
	 * Rank rows are 18 pixels apart: rank 1 at y 76 and rank 5 at y 148. Scores are drawn with six
	 * digits.
	 */
	public void drawRanking(Graphics g) {
		if (subState != 3) return;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
		drawRegion(g, images[IMG_MENU2], 43, 15, 0, 144, 84, 27);
		animFrame++;
		if (animFrame >= 3)
			animFrame = 0;
		for (int i = 0; i < 5; i++) {
			// The row of a new record is skipped when animFrame is 0, so it blinks off one frame
			// in three.
			if ((i + 1) != newRecordRank || animFrame != 0) {
				drawNumber(g, 40, 18 * (i + 2) + 40, i + 1, 1);
				drawNumber(g, 80, 18 * (i + 2) + 40, highScores[i], 6);
			}
		}
	}

	public void drawSelector(Graphics g, int x, int y) {
		drawRegion(g, images[IMG_SELECT], x, y, 0, 0, 18, 18);
	}

	/**
	 * Intro sequence driven by drawing. Phase 1 loads the first splash. In phase 3 the counter
	 * picks the image: frames 1..9 show the first splash, 10..20 the second, and 21..30 the logo,
	 * each image released once the next range starts. Frame 31 releases the logo and moves to
	 * phase 5.
	 */
	public void drawIntro(Graphics g) {
		switch (subState) {
		case 1:
			loadImage(IMG_INTRO1);
			animCounter = 0;
			subState = 3;
			break;

		case 3:
			// The counter goes up before the tests, so the first splash is shown for 9 frames, not
			// 10.
			animCounter++;
			if (animCounter < 10) {
				int imgW = images[IMG_INTRO1].getWidth();
				int imgH = images[IMG_INTRO1].getHeight();
				int drawX = (WIDTH_SCREEN - imgW) / 2;
				int drawY = (HEIGHT_SCREEN - imgH) / 2;
				drawRegion(g, images[IMG_INTRO1], drawX, drawY, 0, 0, imgW, imgH);
			} else if (animCounter <= 20) {
				releaseImage(IMG_INTRO1);
				loadImage(IMG_INTRO2);
				int imgW = images[IMG_INTRO2].getWidth();
				int imgH = images[IMG_INTRO2].getHeight();
				int drawX = (WIDTH_SCREEN - imgW) / 2;
				int drawY = (HEIGHT_SCREEN - imgH) / 2;
				drawRegion(g, images[IMG_INTRO2], drawX, drawY, 0, 0, imgW, imgH);
			} else if (animCounter <= 30) {
				releaseImage(IMG_INTRO2);
				loadImage(IMG_LOGO);
				int imgW = images[IMG_LOGO].getWidth();
				int imgH = images[IMG_LOGO].getHeight();
				drawRegion(g, images[IMG_LOGO], 0, 0, 0, 0, imgW, imgH);
				drawText(g, " ", 0, 0);
			} else {
				releaseImage(IMG_LOGO);
				subState = 5;
			}
			break;

		// Loads the stored records here so soundOn and stageCount are known before the title
		// appears.
		case 5:
			screenState = SCREEN_TITLE;
			subState = 1;
			loadRecords();
			break;
		}
	}

	/**
	 * Phase 1 starts the choice at character 0. Left soft key or select (-5) confirms through
	 * phase 5 and goes to the right-side select, and the right soft key goes back to the mode
	 * menu.
	 */
	public void updateLeftFighterSelect() {
		switch (subState) {
		case 1:
			subState = 3;
			selectedSkill = 0;
			break;

		case 3:
			if (pressedKey != 0) {
				switch (pressedKey) {
				case KEY_SOFT_RIGHT:
					screenState = SCREEN_MODE_MENU;
					subState = 1;
					break;

				case KEY_SOFT_LEFT:
				case -5:
					subState = 5;
					break;

				// -4 (right) and -3 (left) step through characters, clamped to 0..stageCount. With
				// one stage unlocked, characters 0 and 1 can be chosen.
				case -4:
					selectedSkill++;
					if (selectedSkill > stageCount)
						selectedSkill = stageCount;
					break;

				case -3:
					selectedSkill--;
					if (selectedSkill < 0)
						selectedSkill = 0;
					break;
				}
				pressedKey = 0;
			}
			break;

		case 5:
			screenState = SCREEN_RIGHT_FIGHTER;
			subState = 1;
			break;
		}
	}

	/**
	 * Mirror of the left-side select, but it starts at character 1, and the right soft key goes
	 * back to the left-side select instead of the mode menu.
	 */
	public void updateRightFighterSelect() {
		switch (subState) {
		case 1:
			subState = 3;
			selectedSkill2 = 1;
			break;

		case 3:
			if (pressedKey != 0) {
				switch (pressedKey) {
				case KEY_SOFT_RIGHT:
					screenState = SCREEN_LEFT_FIGHTER;
					subState = 1;
					break;

				case KEY_SOFT_LEFT:
				case -5:
					subState = 5;
					break;

				case -4:
					selectedSkill2++;
					if (selectedSkill2 > stageCount)
						selectedSkill2 = stageCount;
					break;

				case -3:
					selectedSkill2--;
					if (selectedSkill2 < 0)
						selectedSkill2 = 0;
					break;
				}
				pressedKey = 0;
			}
			break;

		case 5:
			screenState = SCREEN_STAGE_SELECT;
			subState = 1;
			break;
		}
	}

	/**
	 * Stage choice clamped to 0..stageCount-1. Confirming enters the battle screen in phase 1,
	 * which builds the stage.
	 */
	public void updateStageSelect() {
		switch (subState) {
		case 1:
			subState = 3;
			stageIndex = 0;
			break;

		case 3:
			if (pressedKey != 0) {
				switch (pressedKey) {
				case KEY_SOFT_RIGHT:
					screenState = SCREEN_RIGHT_FIGHTER;
					subState = 1;
					break;

				case KEY_SOFT_LEFT:
				case -5:
					subState = 5;
					break;

				case -4:
					stageIndex++;
					if (stageIndex > stageCount - 1)
						stageIndex = stageCount - 1;
					break;

				case -3:
					stageIndex--;
					if (stageIndex < 0)
						stageIndex = 0;
					break;
				}
				pressedKey = 0;
			}
			break;

		case 5:
			screenState = SCREEN_BATTLE;
			subState = 1;
			break;
		}
	}

	/**
	 * Up and down both toggle between story (0) and versus (1). Confirming clears both scores and
	 * lastScore. Versus goes to fighter selection, and story goes straight to battle at the
	 * stageIndex that updateTitle set to 0.
	 */
	public void updateModeMenu() {
		switch (subState) {
		case 1:
			subState = 3;
			gameMode = 0;
			break;

		case 3:
			if (pressedKey != 0) {
				switch (pressedKey) {
				case KEY_SOFT_RIGHT:
					screenState = SCREEN_TITLE;
					subState = 1;
					break;

				case KEY_SOFT_LEFT:
				case -5:
					subState = 5;
					break;

				case -2:
				case -1:
					if (gameMode == 0) {
						gameMode = 1;
					} else {
						gameMode = 0;
					}
					break;
				}
				pressedKey = 0;
			}
			break;

		// A new run always starts with scores at 0, whichever mode is chosen.
		case 5:
			if (gameMode == 1) {
				screenState = SCREEN_LEFT_FIGHTER;
				stageScores = new int[] {0, 0};
				lastScore = 0;
			} else {
				screenState = SCREEN_BATTLE;
				stageScores = new int[] {0, 0};
				lastScore = 0;
			}
			subState = 1;
			break;
		}
	}
	
	/**
	 * Phase 3 clears pressedKey every frame, handled or not. Down (-2) and up (-1) page within
	 * 0..4, and the right soft key goes back to the title.
	 */
	public void updateHelpPage() {
		switch (subState) {
		case 1:
			helpPage = 0;
			subState = 3;
			break;

		case 3:
			switch (pressedKey) {
			case KEY_SOFT_RIGHT:
				screenState = SCREEN_TITLE;
				subState = 1;
				break;

			case -2:
				if (helpPage < 4)
					helpPage++;
				break;

			case -1:
				if (helpPage > 0)
					helpPage--;
				break;
			}
			pressedKey = 0;
			break;
		}
	}

	/**
	 * Phase 1 stops any music and re-reads the records, so the table matches the store. Only the
	 * right soft key leaves.
	 */
	public void updateRanking() {
		switch (subState) {
		case 1:
			closeMusic();
			loadRecords();
			subState = 3;
			break;

		case 3:
			if (pressedKey == KEY_SOFT_RIGHT) {
				subState = 5;
				pressedKey = 0;
			}
			break;

		// Clearing newRecordRank stops the blink and keeps updateTitle from sending control back
		// here.
		case 5:
			screenState = SCREEN_TITLE;
			subState = 1;
			newRecordRank = 0;
			break;
		}
	}

	/**
	 * Left and right flip soundOn; the value is only written to the store when the screen is left
	 * with the right soft key.
	 */
	public void updateOptions() {
		switch (subState) {
		case 1:
			subState = 3;
			break;

		case 3:
			switch (pressedKey) {
			case KEY_SOFT_RIGHT:
				screenState = SCREEN_TITLE;
				subState = 1;
				saveSettings();
				break;

			case -4:
			case -3:
				if (soundOn == ZERO_PAD) {
					soundOn = ONE_PAD;
				} else {
					soundOn = ZERO_PAD;
				}
				break;
			}
			pressedKey = 0;
			break;
		}
	}

	/**
	 * Phase 1 stops the music and loads every menu image; loadImage skips images already cached.
	 * Phase 3 moves a wrapping cursor over five items with -2 (down) and -1 (up). Phase 5 runs the
	 * chosen item: 0 play, 1 ranking, 2 help, 3 options, 4 exit.
	 */
	public void updateTitle() {
		switch (subState) {
		case 1:
			closeMusic();
			loadImage(IMG_MENU);
			loadImage(IMG_MENU2);
			loadImage(IMG_ACT);
			loadImage(IMG_STAGE);
			loadImage(IMG_MENU_BG);
			loadImage(IMG_SELECT);
			loadImage(IMG_PAUSE);
			loadImage(IMG_SCENARIO);
			loadImage(IMG_NUM);
			loadImage(IMG_NAME);
			stageIndex = 0;
			subState = 3;
			cursorIndex = 0;
			pressedKey = 0;
			// A pending new-record rank sends the title straight to the ranking screen; that
			// screen clears the rank on leaving.
			if (newRecordRank > 0) {
				screenState = SCREEN_RANKING;
				subState = 1;
			}
			break;

		case 3:
			if (pressedKey != 0) {
				switch (pressedKey) {
				case KEY_SOFT_LEFT:
				case -5:
					subState = 5;
					break;

				case -2:
					cursorIndex++;
					if (cursorIndex > 4) {
						cursorIndex = 0;
					}
					break;

				case -1:
					cursorIndex--;
					if (cursorIndex < 0) {
						cursorIndex = 4;
					}
					break;
				}
				pressedKey = 0;
			}
			break;

		// The exit item stops and releases the music before ending the application.
		case 5:
			if (cursorIndex == 0) {
				screenState = SCREEN_MODE_MENU;
				subState = 1;
			} else if (cursorIndex == 1) {
				screenState = SCREEN_RANKING;
				subState = 1;
			} else if (cursorIndex == 2) {
				screenState = SCREEN_HELP;
				subState = 1;
			} else if (cursorIndex == 3) {
				screenState = SCREEN_OPTIONS;
				subState = 1;
			} else if (cursorIndex == 4) {
				pauseMusic();
				closeMusic();
				exitGame();
			}
			break;
		}
	}

	/**
	 * Draws both fighters' status panels and the progress map. Each lane's panel shows a character
	 * icon and name strip chosen by unitStats[side][0], a health bar and an energy bar.
	 */
	public void drawStatusBars(Graphics g) {
		// Top bar
		drawRegion(g, images[IMG_MAP], 0, FIELD_TOP, 0, 1, WIDTH_SCREEN, 16);
		// Progress marker position on a 162-pixel track. For example, scrollColumn 50 of mapWidth
		// 100 gives x = 50*162/100 + 2 = 83.
		int barX1 = scrollColumn * 162 / mapWidth + 2;
		drawRegion(g, images[IMG_LIFE], 0, 0, 0, 0, 73, 18);
		switch (unitStats[0][0]) {
		case 0:
			drawRegion(g, images[IMG_LIFE], 3, 2, 41, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 3, 67, 3, 16, 7);
			break;
		case 1:
			drawRegion(g, images[IMG_LIFE], 3, 2, 49, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 3, 79, 3, 4, 7);
			break;
		case 2:
			drawRegion(g, images[IMG_LIFE], 3, 2, 58, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 3, 73, 3, 10, 7);
			break;
		case 3:
			drawRegion(g, images[IMG_LIFE], 3, 2, 67, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 3, 61, 3, 22, 7);
			break;
		case 4:
			drawRegion(g, images[IMG_LIFE], 3, 2, 75, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 3, 55, 3, 28, 7);
			break;
		case 5:
			drawRegion(g, images[IMG_LIFE], 3, 2, 75, 17, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 3, 55, 3, 28, 7);
			break;
		}
		drawRegion(g, images[IMG_MAP], barX1, 98, 177, 0, 9, 9);
		// Health bar width is 6*health/10, so 100 health draws 60 pixels.
		drawRegion(g, images[IMG_LIFE], 25, 5, 0, 19, 6 * unitStats[0][10] / 10, 3);
		// At full energy this draw switches the stored value between 200 and 201 on each frame to
		// flash between two strips; the attack check tests >= 200, so both values count as full.
		// Between 101 and 199 a base strip is drawn plus an overlay of 41*(energy-100)/100 pixels;
		// for example, 150 gives 20 pixels. At 100 or below one strip of 41*energy/100 pixels is
		// drawn.
		if (unitStats[0][11] == 0xc9) {
			unitStats[0][11] = 0xc8;
			drawRegion(g, images[IMG_LIFE], 4, 13, 0, 31, 41, 3);
		} else if (unitStats[0][11] == 0xc8) {
			unitStats[0][11] = 0xc9;
			drawRegion(g, images[IMG_LIFE], 4, 13, 0, 27, 41, 3);
		} else if (unitStats[0][11] > 0x64) {
			drawRegion(g, images[IMG_LIFE], 4, 13, 0, 23, 41, 3);
			drawRegion(g, images[IMG_LIFE], 4, 13, 0, 27, 41 * (unitStats[0][11] - 0x64) / 100, 3);
		} else {
			drawRegion(g, images[IMG_LIFE], 4, 13, 0, 23, 41 * unitStats[0][11] / 100, 3);
		}

		// Bottom bar
		drawRegion(g, images[IMG_LIFE], 0, 112, 0, 0, 73, 18);
		// The bottom lane's panel, placed 112 pixels lower, uses side 1's progress scrollRow; its
		// map marker is drawn at y 102.
		int barX2 = scrollRow * 162 / mapWidth + 2;
		switch (unitStats[1][0]) {
		case 0:
			drawRegion(g, images[IMG_LIFE], 3, 114, 41, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 115, 67, 3, 16, 7);
			break;
		case 1:
			drawRegion(g, images[IMG_LIFE], 3, 114, 49, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 115, 79, 3, 4, 7);
			break;
		case 2:
			drawRegion(g, images[IMG_LIFE], 3, 114, 58, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 115, 73, 3, 10, 7);
			break;
		case 3:
			drawRegion(g, images[IMG_LIFE], 3, 114, 67, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 115, 61, 3, 22, 7);
			break;
		case 4:
			drawRegion(g, images[IMG_LIFE], 3, 114, 75, 26, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 115, 55, 3, 28, 7);
			break;
		case 5:
			drawRegion(g, images[IMG_LIFE], 3, 114, 75, 17, 8, 8);
			drawRegion(g, images[IMG_LIFE], 73, 115, 55, 3, 28, 7);
			break;
		}
		drawRegion(g, images[IMG_MAP], barX2, 102, 177, 9, 9, 9);
		drawRegion(g, images[IMG_LIFE], 25, 117, 0, 19, 6 * unitStats[1][10] / 10, 3);
		if (unitStats[1][11] == 0xc9) {
			unitStats[1][11] = 0xc8;
			drawRegion(g, images[IMG_LIFE], 4, 125, 0, 31, 41, 3);
		} else if (unitStats[1][11] == 0xc8) {
			unitStats[1][11] = 0xc9;
			drawRegion(g, images[IMG_LIFE], 4, 125, 0, 27, 41, 3);
		} else if (unitStats[1][11] > 0x64) {
			drawRegion(g, images[IMG_LIFE], 4, 125, 0, 23, 41, 3);
			drawRegion(g, images[IMG_LIFE], 4, 125, 0, 27, 41 * (unitStats[1][11] - 0x64) / 100, 3);
		} else {
			drawRegion(g, images[IMG_LIFE], 4, 125, 0, 23, 41 * unitStats[1][11] / 100, 3);
		}
	}

	/**
	 * Each lane has a far layer (source y 0) and a near layer (source y 117, or 99 on stage 0,
	 * drawn yOffset lower). Each layer is drawn twice, 176 pixels apart, so the scrolling image
	 * wraps across the screen. For example, offset 50 places copies at x -50 and 126.
	 */
	public void drawBackground(Graphics g) {
		int imgIndex = IMG_BG0;
		int yOffset = 46;
		int srcY = 117;
		if (stageIndex == 0) {
			yOffset = 83;
			srcY = 99;
		}
		switch (stageIndex) {
		case 0:
			imgIndex = IMG_BG0;
			break;
		case 1:
			imgIndex = IMG_BG1;
			break;
		case 2:
			imgIndex = IMG_BG2;
			break;
		case 3:
			imgIndex = IMG_BG3;
			break;
		case 4:
			imgIndex = IMG_BG4;
			break;
		}
		// The top lane scrolls vertically by drawing at -cameraY with the height grown by cameraY,
		// so image rows cameraY..cameraY+95 are visible.
		drawRegion(g, images[imgIndex], -bgOffsetX1, -cameraY, 0, 0, worldWidth, FIELD_TOP + cameraY);
		drawRegion(g, images[imgIndex], 176 - bgOffsetX1, -cameraY, 0, 0, worldWidth, FIELD_TOP + cameraY);
		drawRegion(g, images[imgIndex], -bgOffsetX2, yOffset - cameraY, 0, srcY, worldWidth, FIELD_TOP + cameraY);
		drawRegion(g, images[imgIndex], 176 - bgOffsetX2, yOffset - cameraY, 0, srcY, worldWidth, FIELD_TOP + cameraY);
		// The bottom lane scrolls vertically by moving the source y by cameraX, drawing 96 rows
		// from FIELD_BOTTOM down.
		drawRegion(g, images[imgIndex], -bgOffsetY1, FIELD_BOTTOM, 0, cameraX, worldWidth, FIELD_TOP);
		drawRegion(g, images[imgIndex], 176 - bgOffsetY1, FIELD_BOTTOM, 0, cameraX, worldWidth, FIELD_TOP);
		drawRegion(g, images[imgIndex], -bgOffsetY2, FIELD_BOTTOM + yOffset - cameraX, 0, srcY, worldWidth, FIELD_TOP);
		drawRegion(g, images[imgIndex], 176 - bgOffsetY2, FIELD_BOTTOM + yOffset - cameraX, 0, srcY, worldWidth, FIELD_TOP);
	}

	/**
	 * Advances each layer by its speed and puts it back to 0 once it reaches worldWidth. The
	 * overshoot is dropped: 174 + 5 becomes 0, not 3.
	 */
	public void scrollBackground() {
		bgOffsetX1 += bgSpeedX1;
		bgOffsetX2 += bgSpeedX2;
		bgOffsetY1 += bgSpeedY1;
		bgOffsetY2 += bgSpeedY2;
		if (bgOffsetX1 >= worldWidth)
			bgOffsetX1 = 0;
		if (bgOffsetX2 >= worldWidth)
			bgOffsetX2 = 0;
		if (bgOffsetY1 >= worldWidth)
			bgOffsetY1 = 0;
		if (bgOffsetY2 >= worldWidth)
			bgOffsetY2 = 0;
	}

	/**
	 * Phases 3, 4 and 8 draw the full field back to front and then the pause or result overlay.
	 * Phases 6 and 7 draw only the background and status bars under the story pages, and phase 9
	 * draws the defeat page. Phases 1 and 5 draw nothing.
	 */
	public void renderBattle(Graphics g) {
		switch (subState) {
		case 3:
		case 4:
		case 8:
			drawBackground(g);
			drawEnemies(0, g);
			drawEnemies(1, g);
			drawLeftFighter(g);
			drawRightFighter(g);
			drawBullets(g);
			drawParticles(0, g);
			drawParticles(1, g);
			drawStatusBars(g);
			if (playerBubbleShown || enemyBubbleShown)
				drawSpeechBubble(g);
			drawEffects(g);
			if (subState == 4)
				drawPauseMenu(g);
			if (subState == 8)
				drawResultMenu(g);
			break;

		case 6:
			drawBackground(g);
			drawStatusBars(g);
			drawPreStageStory(g);
			break;

		case 7:
			drawBackground(g);
			drawStatusBars(g);
			drawPostWinStory(g);
			break;

		case 9:
			drawDefeatPage(g);
			break;
		}
	}

	/**
	 * Battle phases. Phase 1 builds the stage; phase 3 runs one frame of play; phase 4 is the
	 * pause menu; phase 5 moves to the next story stage; phases 6 and 7 page through story text;
	 * phase 8 is the versus result menu; phase 9 is the story defeat page.
	 */
	public void updateBattle() {
		switch (subState) {
		case 1:
			initFighterStats();
			loadBattleImages();
			setupBackground();
			loadBattleState();
			// Versus starts play at once with looping music. Story first shows the pre-stage pages
			// from page 0, with both dialogue boxes empty.
			if (gameMode == 1) {
				closeMusic();
				playMusicLoop("/bg.mid");
				resumeMusic();
				subState = 3;
			} else if (gameMode == 0) {
				menuPage = ZERO_PAD;
				subState = 6;
				menuSelection = new int[][] {{-1, -1}, {-1, -1}};
			}
			break;

		// While a cut-in is showing, only updateSpeech runs, so fighters, enemies, scrolling and
		// scoring are all frozen.
		case 3:
			if (pressedKey == KEY_SOFT_LEFT) {
				pauseMusic();
				cursorIndex = 0;
				savedSubState = subState;
				subState = 4;
				pressedKey = 0;
			} else if (playerBubbleShown || enemyBubbleShown) {
				updateSpeech();
			} else {
				if (playerShaking)
					updateShake(0);
				if (enemyShaking)
					updateShake(1);
				// The order matters. Scrolling and enemy movement come before input, so the
				// collisions in updateEnemies use last frame's fighter positions. updateMapScroll
				// uses the speeds that updateCharge set on the previous frame. updateBattleResult
				// comes last so it sees this frame's damage and progress.
				scrollBackground();
				updateBullets();
				updateEnemies(0);
				updateEnemies(1);
				updateMapScroll();
				handleLeftInput();
				if (gameMode == 1) {
					handleRightInput();
				} else {
					updateAiRight();
				}
				updateCharge();
				updateEffects();
				spawnParticles(0);
				spawnParticles(1);
				updateParticles(0);
				updateParticles(1);
				updateBattleResult();
			}
			break;

		// Pause menu with a wrapping cursor over 0..2. Continue restarts the music and goes back
		// to the saved phase. Restart goes to phase 1 and resets stageScores[0] to lastScore. The
		// third item goes to the title. Every key is cleared once handled.
		case 4:
			switch (pressedKey) {
			case KEY_SOFT_LEFT:
			case -5:
				if (cursorIndex == 0) {
					closeMusic();
					playMusicLoop("/bg.mid");
					resumeMusic();
					subState = savedSubState;
				} else if (cursorIndex == 1) {
					closeMusic();
					playMusicLoop("/bg.mid");
					resumeMusic();
					subState = 1;
					stageScores[0] = lastScore;
				} else if (cursorIndex == 2) {
					cursorIndex = 0;
					screenState = SCREEN_TITLE;
					subState = 1;
				}
				break;

			case -2:
				cursorIndex++;
				if (cursorIndex > 2) {
					cursorIndex = 0;
				}
				break;

			case -1:
				cursorIndex--;
				if (cursorIndex < 0) {
					cursorIndex = 2;
				}
				break;
			}
			pressedKey = 0;
			break;

		// Reached only after a story win. Stages 0..4 are played in order, and after the fifth
		// stageIndex reaches 5; the run's score is then ranked instead of another stage being
		// built.
		case 5:
			subState = 1;
			stageIndex++;
			if (stageIndex >= 5) {
				insertScore(stageScores[0]);
				if (newRecordRank > 0) {
					screenState = SCREEN_RANKING;
					subState = 1;
				} else {
					screenState = SCREEN_TITLE;
					subState = 1;
				}
			}
			break;

		case 6:
			updatePreStageStory();
			break;

		case 7:
			updatePostWinStory();
			break;

		// Versus result: cursor 0 replays the same setup through phase 1, and cursor 1 resets the
		// cursor and returns to the title.
		case 8:
			switch (pressedKey) {
			case KEY_SOFT_LEFT:
			case -5:
				if (cursorIndex == ZERO_PAD) {
					subState = 1;
					break;
				}
				cursorIndex = ZERO_PAD;
				screenState = SCREEN_TITLE;
				subState = 1;
				break;

			case -2:
			case -1:
				if (cursorIndex == ONE_PAD) {
					cursorIndex = ZERO_PAD;
				} else {
					cursorIndex = ONE_PAD;
				}
				break;
			}
			pressedKey = 0;
			break;

		// Defeat page: confirming ranks side 0's score and then shows the ranking if it placed,
		// otherwise the title.
		case 9:
			if (pressedKey == KEY_SOFT_LEFT || pressedKey == -5) {
				insertScore(stageScores[0]);
				if (newRecordRank > 0) {
					screenState = SCREEN_RANKING;
					subState = 1;
				} else {
					screenState = SCREEN_TITLE;
					subState = 1;
				}
			}
			break;
		}
	}

	/**
	 * Pre-stage pages. After the last page, drawPreStageStory sets menuPage to -1, and here that
	 * value starts play with the battle music. Paging depends on the draw running between key
	 * presses, because the draw is what detects the end.
	 */
	public void updatePreStageStory() {
		if (menuPage == -1) {
			subState = 3;
			// The player is closed first because playMusicLoop does nothing while one still
			// exists.
			closeMusic();
			playMusicLoop("/bg.mid");
			resumeMusic();
		}
		if (pressedKey == KEY_SOFT_LEFT || pressedKey == -5) {
			menuPage++;
			pressedKey = 0;
		}
	}

	/**
	 * Post-win pages. After the last dialogue page, drawPostWinStory sets menuPage back to 0 and then
	 * shows the stage's text page. A confirm on that page goes to subState 5.
	 */
	public void updatePostWinStory() {
		if (pressedKey == KEY_SOFT_LEFT || pressedKey == -5) {
			// updateBattleResult starts this sequence at page 1, so presses page through the
			// dialogue. Only after drawPostWinStory wraps the page to 0 does a press finish the
			// stage.
			if (menuPage == 0) {
				subState = 5;
			} else {
				menuPage++;
			}
			pressedKey = 0;
		}
	}

	/**
	 * The portrait image is 14 + character (IMG_PORTRAIT0 .. IMG_PORTRAIT5 for
	 * characters 0..5). The top portrait is drawn mirrored with its right edge at drawX; the
	 * bottom one has its left edge at drawX.
	 */
	public void drawFighterPanel(Graphics g) {
		int imgIndex = IMG_PORTRAIT0, drawX = 0, drawY = 0;
		switch (unitStats[0][0]) {
		case 0:
			drawX = 64;
			drawY = 3;
			imgIndex = IMG_PORTRAIT0;
			break;

		case 1:
			drawX = 100;
			drawY = 4;
			imgIndex = IMG_PORTRAIT1;
			break;

		case 2:
			drawX = 60;
			drawY = 6;
			imgIndex = IMG_PORTRAIT2;
			break;

		case 3:
			drawX = 80;
			drawY = 5;
			imgIndex = IMG_PORTRAIT3;
			break;

		case 4:
			drawX = 64;
			drawY = 3;
			imgIndex = IMG_PORTRAIT4;
			break;

		case 5:
			drawX = 90;
			drawY = 3;
			imgIndex = IMG_PORTRAIT5;
			break;
		}
		// Mirrored portrait for the top lane's character; drawX minus the width makes drawX its
		// right edge.
		drawRegionDirect(g, images[imgIndex], drawX - images[imgIndex].getWidth(), drawY, 0, 0,
				images[imgIndex].getWidth(), images[imgIndex].getHeight(), DirectGraphics.FLIP_HORIZONTAL);

		switch (unitStats[1][0]) {
		case 0:
			drawX = 111;
			drawY = 116;
			imgIndex = IMG_PORTRAIT0;
			break;

		case 1:
			drawX = 75;
			drawY = 116;
			imgIndex = IMG_PORTRAIT1;
			break;

		case 2:
			drawX = 116;
			drawY = 119;
			imgIndex = IMG_PORTRAIT2;
			break;

		case 3:
			drawX = 95;
			drawY = 118;
			imgIndex = IMG_PORTRAIT3;
			break;

		case 4:
			drawX = 111;
			drawY = 116;
			imgIndex = IMG_PORTRAIT4;
			break;

		case 5:
			drawX = 90;
			drawY = 112;
			imgIndex = IMG_PORTRAIT5;
			break;
		}
		drawRegion(g, images[imgIndex], drawX, drawY, 0, 0, images[imgIndex].getWidth(),
				images[imgIndex].getHeight());
		// The two speech boxes. The story text positions (55,50 and 55,70 for the top, 10,162 and
		// 10,180 for the bottom) fall inside them.
		drawRegion(g, images[IMG_TALK], 48, 46, 0, 0, 124, 47);
		drawRegion(g, images[IMG_TALK], 4, 158, 0, 0, 124, 47);
	}

	/**
	 * Pages after a story win. Page 0 shows five lines from ENDING_TEXT[stageIndex*5]. Later pages
	 * show dialogue at the indices after those used before the stage; for example, stage 0 uses
	 * 0..6 before and 7..10 after. Past the last page the draw sets menuPage to 0, which shows the
	 * text page on the next frame.
	 */
	public void drawPostWinStory(Graphics g) {
		if (menuPage == 0) {
			drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
			g.setColor(0xffff00);
			for (int i = 0; i < 5; i++)
				drawText(g, ENDING_TEXT[stageIndex * 5 + i], 5, 5 + 16 * i);
		} else {
			drawFighterPanel(g);
			g.setColor(0xffff00);
			// As in the pre-stage pages, each page changes only its own box, and the other box
			// keeps its last lines.
			switch (stageIndex) {
			case 0:
				if (menuPage == 1) {
					menuSelection[1][0] = 7;
					menuSelection[1][1] = 8;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 9;
					menuSelection[1][1] = -1;
				} else if (menuPage == 3) {
					menuSelection[0][0] = 10;
					menuSelection[0][1] = -1;
				} else {
					menuPage = 0;
				}
				break;

			case 1:
				if (menuPage == 1) {
					menuSelection[0][0] = 9;
					menuSelection[0][1] = -1;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 10;
					menuSelection[1][1] = -1;
				} else {
					menuPage = 0;
				}
				break;

			case 2:
				if (menuPage == 1) {
					menuSelection[0][0] = 12;
					menuSelection[0][1] = 13;
				} else if (menuPage == 2) {
					menuSelection[0][0] = 14;
					menuSelection[0][1] = -1;
				} else if (menuPage == 3) {
					menuSelection[1][0] = 15;
					menuSelection[1][1] = 16;
				} else if (menuPage == 4) {
					menuSelection[1][0] = 17;
					menuSelection[1][1] = 18;
				} else {
					menuPage = 0;
				}
				break;

			case 3:
				if (menuPage == 1) {
					menuSelection[0][0] = 12;
					menuSelection[0][1] = 13;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 14;
					menuSelection[1][1] = 15;
				} else if (menuPage == 3) {
					menuSelection[1][0] = 16;
					menuSelection[1][1] = 17;
				} else if (menuPage == 4) {
					menuSelection[1][0] = 18;
					menuSelection[1][1] = 19;
				} else {
					menuPage = 0;
				}
				break;

			case 4:
				if (menuPage == 1) {
					menuSelection[1][0] = 10;
					menuSelection[1][1] = 11;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 12;
					menuSelection[1][1] = -1;
				} else {
					menuPage = 0;
				}
				break;
			}
			// The four rows are drawn for any index of 0 or more, including on the frame where the
			// page counter has just wrapped, so the last dialogue stays visible for that frame.
			if (menuSelection[0][0] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[0][0]], 55, 50);
			}
			if (menuSelection[0][1] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[0][1]], 55, 70);
			}
			if (menuSelection[1][0] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[1][0]], 10, 162);
			}
			if (menuSelection[1][1] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[1][1]], 10, 180);
			}
		}
	}

	/**
	 * Pages before a story stage. Page 0 is twelve narrative lines; for example, stage 2 shows
	 * STORY_TEXT entries 24..35. Pages from 1 on are dialogue set up by the switch below.
	 */
	public void drawPreStageStory(Graphics g) {
		if (menuPage == 0) {
			drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
			g.setColor(0xffff00);
			for (int i = 0; i < 12; i++)
				drawText(g, STORY_TEXT[stageIndex * 12 + i], 5, 5 + 16 * i);
		} else {
			drawFighterPanel(g);
			g.setColor(0xffff00);
			// Each page sets only the rows that change. A row set on an earlier page stays until
			// it is overwritten, so each box keeps its speaker's latest lines. Index [0] is the
			// top box and [1] the bottom box. Past the last page menuPage becomes -1, which
			// updatePreStageStory turns into the start of play.
			switch (stageIndex) {
			default:
				break;

			case 0:
				if (menuPage == 1) {
					menuSelection[1][0] = 0;
					menuSelection[1][1] = 1;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 2;
					menuSelection[1][1] = -1;
				} else if (menuPage == 3) {
					menuSelection[0][0] = 3;
					menuSelection[0][1] = 4;
				} else if (menuPage == 4) {
					menuSelection[0][0] = 5;
					menuSelection[0][1] = 6;
				} else {
					menuPage = -1;
				}
				break;

			case 1:
				if (menuPage == 1) {
					menuSelection[1][0] = 0;
					menuSelection[1][1] = 1;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 2;
					menuSelection[1][1] = 3;
				} else if (menuPage == 3) {
					menuSelection[0][0] = 4;
					menuSelection[0][1] = 5;
				} else if (menuPage == 4) {
					menuSelection[0][0] = 6;
					menuSelection[0][1] = 7;
				} else if (menuPage == 5) {
					menuSelection[0][0] = 8;
					menuSelection[0][1] = -1;
				} else {
					menuPage = -1;
				}
				break;

			case 2:
				if (menuPage == 1) {
					menuSelection[0][0] = 0;
					menuSelection[0][1] = -1;
				} else if (menuPage == 2) {
					menuSelection[1][0] = 1;
					menuSelection[1][1] = 2;
				} else if (menuPage == 3) {
					menuSelection[0][0] = 3;
					menuSelection[0][1] = -1;
				} else if (menuPage == 4) {
					menuSelection[1][0] = 4;
					menuSelection[1][1] = 5;
				} else if (menuPage == 5) {
					menuSelection[1][0] = 6;
					menuSelection[1][1] = 7;
				} else if (menuPage == 6) {
					menuSelection[1][0] = 8;
					menuSelection[1][1] = -1;
				} else if (menuPage == 7) {
					menuSelection[0][0] = 9;
					menuSelection[0][1] = 10;
				} else if (menuPage == 8) {
					menuSelection[0][0] = 11;
					menuSelection[0][1] = -1;
				} else {
					menuPage = -1;
				}
				break;

			case 3:
				if (menuPage == 1) {
					menuSelection[0][0] = 0;
					menuSelection[0][1] = 1;
				} else if (menuPage == 2) {
					menuSelection[0][0] = 2;
					menuSelection[0][1] = 3;
				} else if (menuPage == 3) {
					menuSelection[0][0] = 4;
					menuSelection[0][1] = 5;
				} else if (menuPage == 4) {
					menuSelection[0][0] = 6;
					menuSelection[0][1] = -1;
				} else if (menuPage == 5) {
					menuSelection[1][0] = 7;
					menuSelection[1][1] = 8;
				} else if (menuPage == 6) {
					menuSelection[1][0] = 9;
					menuSelection[1][1] = 10;
				} else if (menuPage == 7) {
					menuSelection[1][0] = 11;
					menuSelection[1][1] = -1;
				} else {
					menuPage = -1;
				}
				break;

			case 4:
				if (menuPage == 1) {
					menuSelection[1][0] = 0;
					menuSelection[1][1] = 1;
				} else if (menuPage == 2) {
					menuSelection[0][0] = 2;
					menuSelection[0][1] = 3;
				} else if (menuPage == 3) {
					menuSelection[0][0] = 4;
					menuSelection[0][1] = 5;
				} else if (menuPage == 4) {
					menuSelection[1][0] = 6;
					menuSelection[1][1] = 7;
				} else if (menuPage == 5) {
					menuSelection[1][0] = 8;
					menuSelection[1][1] = 9;
				} else {
					menuPage = -1;
				}
				break;
			}
			if (menuSelection[0][0] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[0][0]], 55, 50);
			}
			if (menuSelection[0][1] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[0][1]], 55, 70);
			}
			if (menuSelection[1][0] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[1][0]], 10, 162);
			}
			if (menuSelection[1][1] >= 0) {
				drawText(g, DIALOG_TEXT[stageIndex][menuSelection[1][1]], 10, 180);
			}
		}
	}

	/**
	 * Shows the same last five ENDING_TEXT entries (25..29) whatever stage was lost.
	 */
	public void drawDefeatPage(Graphics g) {
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
		drawRegion(g, images[IMG_MENU2], 63, 14, 49, 172, 49, 23);
		g.setColor(0xffff00);
		for (int i = 25; i < 30; i++) {
			drawText(g, ENDING_TEXT[i], 20, 45 + 16 * (i - 25));
		}
	}
	
	/**
	 * Pause panel at (14, 48) with three items 32 pixels apart; the selector is at y 62 +
	 * 32*cursorIndex.
	 */
	public void drawPauseMenu(Graphics g) {
		int drawX = 14, drawY = 48;
		drawRegion(g, images[IMG_PAUSE], drawX, drawY, 0, 0, 148, 112);
		drawRegion(g, images[IMG_MENU2], drawX + 35, drawY + 10, 0, 120, 49, 23);
		drawRegion(g, images[IMG_MENU2], drawX + 35, drawY + 42, 0, 72, 98, 23);
		drawRegion(g, images[IMG_MENU2], drawX + 35, drawY + 74, 0, 96, 74, 23);
		// cursorIndex shares its value with the title menu; pausing sets it back to 0.
		drawRegion(g, images[IMG_SELECT], drawX + 9, drawY + 14 + cursorIndex * 32, 0, 0, 18, 18);
	}

	/**
	 * Full-screen result panel. The header picks one of two label regions by resultKind: 2 (side 0
	 * won) uses the 10-pixel region and any other value the 14-pixel one.
	 */
	public void drawResultMenu(Graphics g) {
		int drawX = 14, drawY = 48;
		drawRegion(g, images[IMG_SCENARIO], 0, 0, 0, 0, 0xb0, HEIGHT_SCREEN);
		drawRegion(g, images[IMG_MENU2], drawX + 9, drawY + 10 - 30, 49, 120, 49, 23);
		if (resultKind == 2) {
			drawRegion(g, images[IMG_MENU2], drawX + 62, drawY + 10 - 30, 74, 96, 10, 23);
		} else {
			drawRegion(g, images[IMG_MENU2], drawX + 62, drawY + 10 - 30, 84, 96, 14, 23);
		}
		drawRegion(g, images[IMG_MENU2], drawX + 89, drawY + 10 - 30, 0, 172, 49, 23);
		drawRegion(g, images[IMG_MENU2], drawX + 38, drawY + 50, 0, 72, 98, 23);
		drawRegion(g, images[IMG_MENU2], drawX + 38, drawY + 79, 0, 96, 74, 23);
		// The selector is at y 102 for item 0 and y 130 for item 1.
		drawRegion(g, images[IMG_SELECT], drawX + 12, drawY + 54 + cursorIndex * 28, 0, 0, 18, 18);
	}

	public void updateBattleResult() {
		// Side 0 loses if its health is 0 or less or side 1 has reached the map end. This test
		// runs first, so a finish by both on the same frame counts as a loss. Otherwise side 0
		// wins when side 1's health is 0 or less or side 0 has reached the end.
		if (unitStats[0][10] > 0 && scrollRow < mapWidth) {
			if (unitStats[1][10] <= 0 || scrollColumn >= mapWidth) {
				resultKind = 2;
			}
		} else {
			resultKind = 1;
		}
		if (resultKind > 0) {
			pauseMusic();
			if (gameMode == 1) {
				cursorIndex = ZERO_PAD;
				subState = 8;
			} else if (gameMode == 0) {
				if (resultKind == 2) {
					menuPage = ONE_PAD;
					subState = 7;
					menuSelection = new int[][] {{-1, -1}, {-1, -1}};
					// Story win bonus: 10 points per remaining health point, 200 more at 200
					// health or above, and 500 more if the opponent was destroyed. For example, 60
					// health with the opponent still alive adds 600.
					stageScores[0] += unitStats[0][10] * 10;
					if (unitStats[0][10] >= 0xc8)
						stageScores[0] += 200;
					if (unitStats[1][10] <= 0)
						stageScores[0] += 500;
					lastScore = stageScores[0];
					// Unlocks one more stage, up to 5, and stores the count at once so it survives
					// a quit.
					if (stageCount < 5)
						stageCount++;
					saveStageCount();
				} else {
					subState = 9;
				}
			}
		}
	}

	/**
	 * Draws each active shot as a 50-pixel white line over a red one at the target's centre
	 * height. A shot without the bonus is drawn 10 pixels lower.
	 */
	public void drawEffects(Graphics g) {
		for (int i = ZERO_PAD; i < 2; i++) {
			if (bubbleState[i][0] >= ONE_PAD) {
				int x = bubbleState[i][1];
				// Slot i is the shot aimed at side i, so its y comes from that target's position
				// and hit-box height.
				int y = unitStats[i][2] + unitStats[i][7] / 2;
				if (bubbleState[i][3] == 0)
					y += 10;
				switch (bubbleState[i][0]) {
				case ONE_PAD:
					drawLineColor(g, x, y, x + 50, y, 0xffffff);
					drawLineColor(g, x, y + 1, x + 50, y + 1, 0xff0000);
					break;
				}
			}
		}
	}

	/**
	 * Moves each shot 20 pixels per frame. Only a bonus shot can hit: once its x passes the
	 * target's x plus hit-box width, it subtracts the attacker's damage, gives the attacker 100
	 * points and spawns an explosion. Other shots are freed once x leaves -200..200.
	 */
	public void updateEffects() {
		for (int i = ZERO_PAD; i < 2; i++) {
			if (bubbleState[i][0] >= ONE_PAD) {
				if (bubbleState[i][2] == 3) {
					bubbleState[i][1] -= 20;
				} else if (bubbleState[i][2] == 4) {
					bubbleState[i][1] += 20;
				}
				// Example: target x 20 with width 22 gives a limit of 42. A shot from 176 goes
				// 156, 136, ..., 36 and hits on its seventh frame.
				if (bubbleState[i][3] == 1 && bubbleState[i][1] < unitStats[i][1] + unitStats[i][6]) {
					spawnBurst(3, bubbleState[i][1], unitStats[i][2] + unitStats[i][7] / 2 - 10);
					unitStats[i][10] -= unitStats[1 - i][12];
					stageScores[1 - i] += 100;
					bubbleState[i][0] = 0;
				} else if (bubbleState[i][1] < -200 || bubbleState[i][1] > 200) {
					bubbleState[i][0] = 0;
				}
			}
		}
	}

	/**
	 * Cut-in for an attack. The attacker chooses the left or right half of the 352-pixel-wide
	 * background and its own portrait. After 5 frames a black strip is drawn and a weapon sprite
	 * sweeps left at x = 170 - 5t^2: 165 at t = 1, 125 at t = 3, 45 at t = 5.
	 */
	public void drawSpeechBubble(Graphics g) {
		int unit = 0;
		if (playerBubbleShown) {
			drawRegion(g, images[IMG_ATTACK_BG], 0, 58, 0, 0, 176, 92);
			unit = unitStats[0][0];
		} else if (enemyBubbleShown) {
			drawRegion(g, images[IMG_ATTACK_BG], 0, 58, 176, 0, 176, 92);
			unit = unitStats[1][0];
		}
		int img = IMG_PORTRAIT0;
		switch (unit) {
		case 0:
			img = IMG_PORTRAIT0;
			break;

		case 1:
			img = IMG_PORTRAIT1;
			break;

		case 2:
			img = IMG_PORTRAIT2;
			break;

		case 3:
			img = IMG_PORTRAIT3;
			break;

		case 4:
			img = IMG_PORTRAIT4;
			break;

		case 5:
			img = IMG_PORTRAIT5;
			break;
		}
		drawRegion(g, images[img], 0, 58, 0, 0, images[img].getWidth(), 92);
		if (bubbleTimer > 5) {
			int t = bubbleTimer - 5;
			fillRectColor(g, 0, 102, 176, 34, 0);
			// Seven 11-pixel trail segments follow the sprite to its right.
			int dotX = 170 - t * (t * 5);
			drawRegion(g, images[IMG_ATTACK_WEAPON], dotX, 115, 0, 8, 13, 7);
			for (int j = 0; j < 7; j++)
				drawRegion(g, images[IMG_ATTACK_WEAPON], dotX + 13 + j * 11, 115, 2, 8, 11, 7);
		}
	}

	/**
	 * After 15 frames of cut-in, launches the shot from x 176 moving left (direction 3) into the
	 * opponent's slot, carrying the bonus flag from the moment of firing. The flag is then reset
	 * for the next attack.
	 */
	public void updateSpeech() {
		bubbleTimer++;
		if (bubbleTimer > 15) {
			if (playerBubbleShown) {
				playerBubbleShown = false;
				// An attack by side 0 fills slot 1, the shot that updateEffects checks against
				// side 1.
				bubbleState[1] = new int[] { 1, 176, 3, playerBonusFlag };
				playerBonusFlag = 0;
			}
			if (enemyBubbleShown) {
				enemyBubbleShown = false;
				bubbleState[0] = new int[] { 1, 176, 3, enemyBonusFlag };
				enemyBonusFlag = 0;
			}
		}
	}

	/**
	 * Moves the aim of one attacking side for up to 30 frames; on the 31st call aiming ends
	 * without a shot. The vertical offset starts at -15 and moves 2 per frame, turning whenever
	 * the 0..15 phase counter wraps to 0.
	 */
	public void updateShake(int side) {
		shakeState[side][4]++;
		if (shakeState[side][4] > 30) {
			if (side == 0) {
				playerShaking = false;
			} else {
				enemyShaking = false;
			}
		} else {
			// Trace: the offset after n frames is -15 + 2n until it turns, so the bonus window (-6
			// < offset < 8) is open on frames 5 through 11.
			shakeState[side][3]++;
			if (shakeState[side][3] > 0x0f) {
				shakeState[side][3] = 0;
			}
			if (shakeState[side][2] == 2) {
				if (shakeState[side][3] == 0)
					shakeState[side][2] = 1;
				shakeState[side][1] += 2;
			} else if (shakeState[side][2] == 1) {
				if (shakeState[side][3] == 0)
					shakeState[side][2] = 2;
				shakeState[side][1] -= 2;
			}
			Random random = new Random();
			// Java's remainder keeps the sign, so each step adds -2..2 to the horizontal wobble,
			// and the total is clamped to -6..6.
			shakeState[side][0] += random.nextInt() % 3;
			if (shakeState[side][0] > 6) {
				shakeState[side][0] = 6;
			} else if (shakeState[side][0] < -6) {
				shakeState[side][0] = -6;
			}
		}
	}
	
	/**
	 * Status-bar images; loadImage skips any already cached.
	 */
	public void loadBattleImages() {
		loadImage(IMG_LIFE);
		loadImage(IMG_MAP);
	}

	/**
	 * Resets both cameras, the layer offsets and normal speeds for a new stage, and loads only
	 * this stage's background. Images of earlier stages stay in the cache.
	 */
	public void setupBackground() {
		cameraY = 0;
		cameraX = 0;
		bgSpeedX1 = 3;
		bgSpeedX2 = 5;
		bgSpeedY1 = 3;
		bgSpeedY2 = 5;
		bgOffsetX1 = 0;
		bgOffsetX2 = 0;
		bgOffsetY1 = 0;
		bgOffsetY2 = 0;
		worldWidth = WIDTH_SCREEN;
		// 117 - 96 = 21 is the largest camera offset the input handlers allow.
		screenLimit = 0x75;
		switch (stageIndex) {
		case 0:
			loadImage(IMG_BG0);
			break;

		case 1:
			loadImage(IMG_BG1);
			break;

		case 2:
			loadImage(IMG_BG2);
			break;

		case 3:
			loadImage(IMG_BG3);
			break;

		case 4:
			loadImage(IMG_BG4);
			break;
		}
	}

	/**
	 * Map file format: one unsigned byte for width, one for rows, then rows*width signed bytes
	 * stored row by row; a cell of 1 or more is a spawn code. The path has no leading slash, so it
	 * is looked up relative to this class's package. Any exception is printed, and the fields keep
	 * whatever was assigned before the failure.
	 */
	public void loadStageMap(String path) {
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			DataInputStream stream = new DataInputStream(resourceAsStream);
			mapWidth = stream.readUnsignedByte();
			mapRows = stream.readUnsignedByte();
			// Both sides get their own copy so each can zero cells as it spawns.
			mapData = new byte[2][mapRows][mapWidth];
			for (int i = ZERO_PAD; i < mapRows; i++) {
				for (int j = ZERO_PAD; j < mapWidth; j++) {
					mapData[ZERO_PAD][i][j] = stream.readByte();
					mapData[ONE_PAD][i][j] = mapData[ZERO_PAD][i][j];
				}
			}
			resourceAsStream.close();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Sets up both fighters for a stage. Story mode fixes side 0 to character 0 and side 1 to
	 * stageIndex + 1, so stages 0..4 face characters 1..5. Each character sets its sprite image,
	 * hit-box offset [4],[5], hit-box size [6],[7] and damage [12]. Side 0 starts at (20, 30) in
	 * the top lane and side 1 at (20, 142) in the bottom lane, both with full health and no
	 * energy.
	 */
	public void initFighterStats() {
		// Versus mode keeps the choices made on the fighter select screens.
		if (gameMode == 0) {
			selectedSkill = 0;
			selectedSkill2 = stageIndex + 1;
		}
		unitStats[0][0] = selectedSkill;
		unitStats[0][1] = 20;
		unitStats[0][2] = 30;
		unitStats[0][9] = 5;
		unitStats[0][11] = 0;
		unitStats[0][13] = 0;
		// Health starts at the character's maxHealth; for example, character 3 starts at 110.
		unitStats[0][10] = maxHealth[unitStats[0][0]];
		switch (unitStats[0][0]) {
		case 0:
			unitStats[0][3] = IMG_PLAYER0;
			unitStats[0][4] = 1;
			unitStats[0][5] = 5;
			unitStats[0][6] = 22;
			unitStats[0][7] = 9;
			unitStats[0][12] = 15;
			loadImage(IMG_PORTRAIT0);
			break;

		case 1:
			unitStats[0][3] = IMG_PLAYER1;
			unitStats[0][4] = 1;
			unitStats[0][5] = 3;
			unitStats[0][6] = 24;
			unitStats[0][7] = 9;
			unitStats[0][12] = 12;
			loadImage(IMG_PORTRAIT1);
			break;

		case 2:
			unitStats[0][3] = IMG_PLAYER2;
			unitStats[0][4] = 1;
			unitStats[0][5] = 3;
			unitStats[0][6] = 25;
			unitStats[0][7] = 9;
			unitStats[0][12] = 10;
			loadImage(IMG_PORTRAIT2);
			break;

		case 3:
			unitStats[0][3] = IMG_PLAYER3;
			unitStats[0][4] = 0;
			unitStats[0][5] = 3;
			unitStats[0][6] = 26;
			unitStats[0][7] = 10;
			unitStats[0][12] = 15;
			loadImage(IMG_PORTRAIT3);
			break;

		case 4:
			unitStats[0][3] = IMG_PLAYER4;
			unitStats[0][4] = 0;
			unitStats[0][5] = 2;
			unitStats[0][6] = 25;
			unitStats[0][7] = 9;
			unitStats[0][12] = 16;
			loadImage(IMG_PORTRAIT4);
			break;

		case 5:
			unitStats[0][3] = IMG_PLAYER5;
			unitStats[0][4] = 0;
			unitStats[0][5] = 2;
			unitStats[0][6] = 31;
			unitStats[0][7] = 11;
			unitStats[0][12] = 20;
			loadImage(IMG_PORTRAIT5);
			break;
		}
		// Loads the sprite sheet chosen in the switch; portraits were loaded case by case for the
		// speech boxes and cut-ins.
		loadImage(unitStats[0][3]);
		unitStats[1][0] = selectedSkill2;
		unitStats[1][1] = 20;
		// y 142 is 30 pixels below the top of the bottom lane, matching side 0's 30 in the top
		// lane.
		unitStats[1][2] = 142;
		unitStats[1][8] = 0;
		unitStats[1][9] = 5;
		unitStats[1][11] = 0;
		unitStats[1][13] = 0;
		unitStats[1][10] = maxHealth[unitStats[1][0]];
		switch (unitStats[1][0]) {
		case 0:
			unitStats[1][3] = IMG_PLAYER0;
			unitStats[1][4] = 1;
			unitStats[1][5] = 5;
			unitStats[1][6] = 22;
			unitStats[1][7] = 9;
			unitStats[1][12] = 15;
			loadImage(IMG_PORTRAIT0);
			break;

		case 1:
			unitStats[1][3] = IMG_PLAYER1;
			unitStats[1][4] = 1;
			unitStats[1][5] = 3;
			unitStats[1][6] = 24;
			unitStats[1][7] = 9;
			unitStats[1][12] = 12;
			loadImage(IMG_PORTRAIT1);
			break;

		case 2:
			unitStats[1][3] = IMG_PLAYER2;
			unitStats[1][4] = 1;
			unitStats[1][5] = 3;
			unitStats[1][6] = 25;
			unitStats[1][7] = 9;
			unitStats[1][12] = 10;
			loadImage(IMG_PORTRAIT2);
			break;

		case 3:
			unitStats[1][3] = IMG_PLAYER3;
			unitStats[1][4] = 0;
			unitStats[1][5] = 3;
			unitStats[1][6] = 26;
			unitStats[1][7] = 10;
			unitStats[1][12] = 15;
			loadImage(IMG_PORTRAIT3);
			break;

		case 4:
			unitStats[1][3] = IMG_PLAYER4;
			unitStats[1][4] = 0;
			unitStats[1][5] = 2;
			unitStats[1][6] = 25;
			unitStats[1][7] = 9;
			unitStats[1][12] = 16;
			loadImage(IMG_PORTRAIT4);
			break;

		case 5:
			unitStats[1][3] = IMG_PLAYER5;
			unitStats[1][4] = 0;
			unitStats[1][5] = 2;
			unitStats[1][6] = 31;
			unitStats[1][7] = 11;
			unitStats[1][12] = 20;
			loadImage(IMG_PORTRAIT5);
			break;
		}
		loadImage(unitStats[1][3]);
		loadImage(IMG_ATTACK_BG);
		loadImage(IMG_ATTACK_AIM);
		loadImage(IMG_ATTACK_WEAPON);
		playerGuarding = false;
		enemyGuarding = false;
		playerShaking = false;
		enemyShaking = false;
		playerBubbleShown = false;
		enemyBubbleShown = false;
	}

	/**
	 * Each frame this sets lane speeds from the boost state and charges energy. A boosting lane
	 * runs at 4 and 8 instead of 3 and 5 and loses 2 energy per frame. When energy would go below
	 * 0 the boost stops and the value is clamped to 0.
	 */
	public void updateCharge() {
		// The faster speed also speeds up progress: at 3 per frame a map column needs 6 frames
		// (tick 18 > 16), and at 4 it needs 5 (tick 20).
		if (playerGuarding) {
			bgSpeedX1 = 4;
			bgSpeedX2 = 8;
			unitStats[0][11] -= 2;
			if (unitStats[0][11] < 0) {
				unitStats[0][11] = 0;
				bgSpeedX1 = 3;
				bgSpeedX2 = 5;
				playerGuarding = false;
			}
		} else {
			bgSpeedX1 = 3;
			bgSpeedX2 = 5;
		}
		if (enemyGuarding) {
			bgSpeedY1 = 4;
			bgSpeedY2 = 8;
			unitStats[1][11] -= 2;
			if (unitStats[1][11] < 0) {
				unitStats[1][11] = 0;
				bgSpeedY1 = 3;
				bgSpeedY2 = 5;
				enemyGuarding = false;
			}
		} else {
			bgSpeedY1 = 3;
			bgSpeedY2 = 5;
		}
		int step = 0;
		for (int side = 0; side < 2; side++) {
			// Only a side that is not boosting charges. Every 10 frames it gains its character's
			// step (5, 3, 5, 4, 5 or 6), capped at 200. For example, character 5 needs 34 gains,
			// 340 frames, to fill from 0.
			if ((side != 0 || !playerGuarding) && (side != 1 || !enemyGuarding)) {
				switch (unitStats[side][0]) {
				case 0:
					step = 5;
					break;

				case 1:
					step = 3;
					break;

				case 2:
					step = 5;
					break;

				case 3:
					step = 4;
					break;

				case 4:
					step = 5;
					break;

				case 5:
					step = 6;
					break;
				default:
					break;
				}
				unitStats[side][13]++;
				if (unitStats[side][13] >= 10) {
					unitStats[side][13] = 0;
					unitStats[side][11] += step;
					if (unitStats[side][11] >= 200) {
						unitStats[side][11] = 200;
					}
				}
			}
		}
	}

	/**
	 * Resets everything that belongs to one stage: result, enemy slots, speed lines, effect
	 * particles, progress, and the map for stageIndex.
	 */
	public void loadBattleState() {
		loadImage(IMG_EXPLOSION);
		loadImage(IMG_TALK);
		resultKind = 0;
		clearEnemies(0);
		clearEnemies(1);
		clearEffects(0);
		clearEffects(1);
		clearBullets();
		loadImage(IMG_ELEMENT);
		scrollColumn = 0;
		scrollRow = 0;
		scrollDone = 0;
		switch (stageIndex) {
		case 0:
			loadStageMap("60_1.bin");
			break;
		case 1:
			loadStageMap("60_2.bin");
			break;
		case 2:
			loadStageMap("60_3.bin");
			break;
		case 3:
			loadStageMap("60_4.bin");
			break;
		case 4:
			loadStageMap("60_5.bin");
			break;
		}
	}

	/**
	 * Handles side 0's key each frame. The animation frame starts level (0); moving down sets it
	 * to 1 and up to 2. Boost and attack clear pressedKey so one press acts once. Movement leaves
	 * the key set, so holding it keeps moving until release.
	 */
	public void handleLeftInput() {
		// The frame is reset before the switch, so the bounds below use the height of the level
		// frame.
		unitStats[0][14] = 0;
		switch (pressedKey) {
		default:
			break;

		// -4 (right) or '*' toggles the boost, but not while either side is aiming.
		case -4:
		case 42:
			if (!playerShaking && !enemyShaking && unitStats[0][11] >= 0) {
				if (playerGuarding)
					playerGuarding = false;
				else
					playerGuarding = true;
			}
			pressedKey = 0;
			break;

		// -3 (left) or '7' at full energy, with nobody aiming, spends all 200 energy and starts
		// aiming. A second press while aiming fires and starts the cut-in; the bonus is earned
		// only if the vertical aim offset is between -6 and 8.
		case -3:
		case 55:
			if (!playerShaking &&
					!enemyShaking && unitStats[0][11] >= 200) {
				unitStats[0][11] = 0;
				playerShaking = true;
				shakeState[0][0] = 0;
				shakeState[0][1] = -15;
				shakeState[0][2] = 2;
				shakeState[0][3] = 0;
				shakeState[0][4] = 0;
			} else if (playerShaking) {
				playerShaking = false;
				playerBubbleShown = true;
				if (shakeState[0][1] < 8 && shakeState[0][1] > -6)
					playerBonusFlag = 1;
				else
					playerBonusFlag = 0;
				bubbleTimer = 0;
			}
			pressedKey = 0;
			break;

		// -2 (down) or '4'. From y 40 down, the lane camera scrolls instead of the fighter until
		// it reaches 21, and lane objects shift by the difference so they keep their place in the
		// scene. For example, camera 18 plus step 5 is clamped to 21, shifting objects by -3.
		// Otherwise the fighter moves while its bottom stays at or above FIELD_TOP - step.
		case -2:
		case 52:
			if (cameraY < screenLimit - 96 && unitStats[0][2] >= 40) {
				int prevCameraY = cameraY;
				cameraY += unitStats[0][9];
				if (cameraY > screenLimit - 96)
					cameraY = screenLimit - 96;
				shiftObjects(0, prevCameraY - cameraY);
			} else if (unitStats[0][2] + frameTable[unitStats[0][0]][unitStats[0][14]][3] <=
					FIELD_TOP - unitStats[0][9]) {
				unitStats[0][2] += unitStats[0][9];
			}
			unitStats[0][14] = 1;
			break;

		// -1 (up) or '1'. From y 40 up, the camera scrolls back towards 0. Otherwise the fighter
		// moves up only while y is at least one step, so y never goes below 0.
		case -1:
		case 49:
			if (cameraY > 0 && unitStats[0][2] <= 40) {
				int prevCameraY = cameraY;
				cameraY -= unitStats[0][9];
				if (cameraY < 0)
					cameraY = 0;
				shiftObjects(0, prevCameraY - cameraY);
			} else if (unitStats[0][2] >= unitStats[0][9]) {
				unitStats[0][2] -= unitStats[0][9];
			}
			unitStats[0][14] = 2;
			break;
		}
	}

	/**
	 * Side 1's version of handleLeftInput, read from heldKey so the AI can drive it by setting a
	 * code and calling this method. '#' toggles boost, '3' moves up, '6' moves down, '9' aims and
	 * fires. Every branch except movement clears heldKey.
	 */
	public void handleRightInput() {
		unitStats[1][14] = 0;
		switch (heldKey) {
		case KEY_POUND:
			if (!enemyShaking && !playerShaking && unitStats[1][11] >= 0) {
				if (enemyGuarding)
					enemyGuarding = false;
				else
					enemyGuarding = true;
			}
			heldKey = 0;
			break;

		case KEY_NUM3:
			// The bottom lane's camera scrolls once the fighter is at y 152 or above. Otherwise
			// the fighter moves up only while it stays at least one step below FIELD_BOTTOM.
			if (cameraX > 0 && unitStats[1][2] <= 152) {
				int prevCameraX = cameraX;
				cameraX -= unitStats[1][9];
				if (cameraX < 0)
					cameraX = 0;
				shiftObjects(1, prevCameraX - cameraX);
			} else if (unitStats[1][2] >= unitStats[1][9] + 112) {
				unitStats[1][2] -= unitStats[1][9];
			}
			unitStats[1][14] = 2;
			break;

		case KEY_NUM6:
			// From y 152 down the camera scrolls, up to 21. Otherwise the fighter moves down while
			// its bottom stays within HEIGHT_SCREEN - step.
			if (cameraX < screenLimit - 96 && unitStats[1][2] >= 152) {
				int prevCameraX = cameraX;
				cameraX += unitStats[1][9];
				if (cameraX > screenLimit - 96)
					cameraX = screenLimit - 96;
				shiftObjects(1, prevCameraX - cameraX);
			} else if (unitStats[1][2] + frameTable[unitStats[1][0]][unitStats[1][14]][3] <=
					HEIGHT_SCREEN - unitStats[1][9]) {
				unitStats[1][2] += unitStats[1][9];
			}
			unitStats[1][14] = 1;
			break;

		// Same aim-then-fire sequence as side 0, with the same -6..8 bonus window.
		case KEY_NUM9:
			if (!enemyShaking &&
					!playerShaking && unitStats[1][11] >= 200) {
				unitStats[1][11] = 0;
				enemyShaking = true;
				shakeState[1][0] = 0;
				shakeState[1][1] = -15;
				shakeState[1][2] = 2;
				shakeState[1][3] = 0;
				shakeState[1][4] = 0;
			} else if (enemyShaking) {
				enemyShaking = false;
				enemyBubbleShown = true;
				if (shakeState[1][1] < 8 && shakeState[1][1] > -6)
					enemyBonusFlag = 1;
				else
					enemyBonusFlag = 0;
				bubbleTimer = 0;
			}
			heldKey = 0;
			break;
		}
	}

	/**
	 * Computer control of side 1 in story mode. First it dodges: its hit box, widened by 50 pixels
	 * to the right, is tested against bottom-lane enemies that are not type 1 or 2 (the energy and
	 * health pickups). Then it may boost or attack according to its character. Any human key for
	 * side 1 is dropped at the end.
	 */
	public void updateAiRight() {
		unitStats[1][14] = 0;
		int bodyX = unitStats[1][1] + unitStats[1][4];
		int bodyY = unitStats[1][2] + unitStats[1][5];
		// The extra 50 pixels of width let it react while an enemy is still approaching from the
		// right.
		int bodyW = unitStats[1][6] + 50;
		int bodyH = unitStats[1][7];
		for (int i = 0; i < enemies[1].length; i++) {
			if (enemies[1][i][0] > 0) {
				int kind = enemies[1][i][4];
				// Only the first threatening enemy found is dodged; the loop stops there.
				if (kind != 1 && kind != 2 &&
						hitTest(bodyX, bodyY, bodyW, bodyH, enemies[1][i][1] + enemyTable[kind][4], enemies[1][i][2] + enemyTable[kind][5], enemyTable[kind][6], enemyTable[kind][7])) {
					// Direction 0 moves up until within one step of the lane top (y <= 117), then
					// switches to 1. Direction 1 moves down until the bottom reaches the screen
					// edge, then switches back.
					if (unitStats[1][8] == 0) {
						heldKey = KEY_NUM3;
						handleRightInput();
						if (unitStats[1][2] <= unitStats[1][9] + 112) {
							unitStats[1][8] = 1;
						}
					} else if (unitStats[1][8] == 1) {
						heldKey = KEY_NUM6;
						handleRightInput();
						if (unitStats[1][2] + frameTable[unitStats[1][0]][unitStats[1][14]][3] + unitStats[1][9] >= HEIGHT_SCREEN) {
							unitStats[1][8] = 0;
						}
					}
					break;
				}
			}
		}
		int energy = unitStats[1][11];
		Random random = new Random();
		// Two rolls in 0..9 are drawn every frame; roll1 picks between attack and boost, and roll2
		// sets how long to aim before firing.
		int roll1 = Math.abs(random.nextInt()) % 10;
		int roll2 = Math.abs(random.nextInt()) % 10;
		switch (unitStats[1][0]) {
		default:
			break;

		// Character 1 boosts when more than 4 columns behind and at 100 energy or more. At full
		// energy it attacks on rolls 0..6 and boosts otherwise. While aiming it fires at frame 22
		// + roll2 or later; the threshold is drawn again each frame.
		case 1:
			if (scrollRow - scrollColumn < -4 && energy >= 100 && !enemyGuarding) {
				heldKey = KEY_POUND;
				handleRightInput();
			} else if (energy >= 200) {
				if (roll1 < 7)
					heldKey = KEY_NUM9;
				else
					heldKey = KEY_POUND;
				handleRightInput();
			} else if (enemyShaking && shakeState[1][4] >= (22 + roll2)) {
				heldKey = KEY_NUM9;
				handleRightInput();
			}
			break;

		// Character 2 only ever boosts, when behind and at 100 energy or more.
		case 2:
			if (scrollRow < scrollColumn && energy >= 100 && !enemyGuarding) {
				heldKey = KEY_POUND;
				handleRightInput();
			}
			break;

		// Character 3 never boosts: at full energy it attacks, and it fires once aiming has lasted
		// 20 + roll2 frames.
		case 3:
			if (energy >= 200) {
				heldKey = KEY_NUM9;
				handleRightInput();
			} else if (enemyShaking && shakeState[1][4] >= (20 + roll2)) {
				heldKey = KEY_NUM9;
				handleRightInput();
			}
			break;

		// Character 4 boosts when behind; at full energy it chooses attack or boost evenly; it
		// fires at 21 + roll2 frames of aiming.
		case 4:
			if (scrollRow < scrollColumn && energy >= 100 && !enemyGuarding) {
				heldKey = KEY_POUND;
				handleRightInput();
			} else if (energy >= 200) {
				if (roll1 < 5)
					heldKey = KEY_NUM9;
				else
					heldKey = KEY_POUND;
				handleRightInput();
			} else if (enemyShaking && shakeState[1][4] >= (21 + roll2)) {
				heldKey = KEY_NUM9;
				handleRightInput();
			}
			break;

		// Character 5 boosts when behind, and otherwise attacks whenever energy is full.
		case 5:
			if (scrollRow < scrollColumn && energy >= 100 && !enemyGuarding) {
				heldKey = KEY_POUND;
				handleRightInput();
			} else if (energy >= 200) {
				heldKey = KEY_NUM9;
				handleRightInput();
			} else if (enemyShaking && shakeState[1][4] >= (20 + roll2)) {
				heldKey = KEY_NUM9;
				handleRightInput();
			}
			break;
		}
		// Clears anything left in heldKey, including a human's 3, 6, 9 or # press.
		heldKey = 0;
	}

	/**
	 * Draws side 0's current frame from its sprite sheet. While side 1 is aiming, side 1's 52x40
	 * reticle is centred on this fighter and offset by side 1's aim wobble.
	 */
	public void drawLeftFighter(Graphics g) {
		int kind = unitStats[0][0];
		int frame = unitStats[0][14]; 
		int fx = frameTable[kind][frame][0];
		int fy = frameTable[kind][frame][1];
		int fw = frameTable[kind][frame][2];
		int fh = frameTable[kind][frame][3];
		drawRegion(g, images[unitStats[0][3]], unitStats[0][1], unitStats[0][2], fx, fy, fw, fh);
		// Subtracting 25 and 20, half the reticle size, centres it on the sprite when the wobble
		// is 0.
		if (enemyShaking) {
			drawRegion(g, images[IMG_ATTACK_AIM], unitStats[0][1] + fw / 2 + shakeState[1][0] - 25, unitStats[0][2] + fh / 2 + shakeState[1][1] - 20, 0, 0, 52, 40);
		}
	}

	/**
	 * Mirror of drawLeftFighter: side 1's sprite, with side 0's reticle over it while side 0 is
	 * aiming.
	 */
	public void drawRightFighter(Graphics g) {
		int kind = unitStats[1][0];
		int frame = unitStats[1][14];
		int fx = frameTable[kind][frame][0];
		int fy = frameTable[kind][frame][1];
		int fw = frameTable[kind][frame][2];
		int fh = frameTable[kind][frame][3];
		drawRegion(g, images[unitStats[1][3]], unitStats[1][1], unitStats[1][2], fx, fy, fw, fh);
		if (playerShaking) {
			drawRegion(g, images[IMG_ATTACK_AIM], unitStats[1][1] + fw / 2 + shakeState[0][0] - 25, unitStats[1][2] + fh / 2 + shakeState[0][1] - 20, 0, 0, 52, 40);
		}
	}

	/**
	 * Keeps one lane's enemies and speed lines fixed against the background when its camera moves,
	 * by adding the camera change to their y. Explosion and debris particles are not moved.
	 */
	public void shiftObjects(int side, int delta) {
		for (int i = 0; i < enemies[side].length; i++) {
			if (enemies[side][i][0] >= ONE_PAD) {
				enemies[side][i][2] += delta;
			}
		}
		for (int i = 0; i < effects[side].length; i++) {
			if (effects[side][i][0] >= ONE_PAD) {
				effects[side][i][2] += delta;
			}
		}
	}
	
	// Enemy collision and movement
	public void updateEnemies(int side) {
		// For each active enemy of the lane: on contact with the fighter's hit box, the enemy's
		// life is set to 0 and its effect applied; otherwise it animates and moves one step. At
		// the end the slot is freed if life is 0 or less or the enemy is fully off the left edge
		// or past x 176. Enemies spawn at exactly x 176, so new ones survive.
		for (int e = 0; e < enemies[side].length; e++) {
			if (enemies[side][e][0] >= 1) {
				int bodyX = unitStats[side][1] + unitStats[side][4];
				int bodyY = unitStats[side][2] + unitStats[side][5];
				int bodyW = unitStats[side][6];
				int bodyH = unitStats[side][7];
				int kind = enemies[side][e][4];
				int ex = enemies[side][e][1];
				int ey = enemies[side][e][2];
				// The enemy hit box is its position plus the offsets and size in columns 4..7 of
				// enemyTable for its type.
				if (hitTest(bodyX, bodyY, bodyW, bodyH, ex + enemyTable[kind][4], ey + enemyTable[kind][5], enemyTable[kind][6], enemyTable[kind][7])) {
					// Setting life to 0 makes the removal check at the end of this pass free the
					// slot, so each enemy takes effect only once.
					enemies[side][e][6] = 0;
					int owner = unitStats[side][0];
					switch (kind) {
					default:
						break;

					case 0:
						unitStats[side][10] -= 5;
						spawnBurst(5, ex, ey);
						break;

					case 1:
						unitStats[side][11] += 50;
						if (unitStats[side][11] > 0xc8) unitStats[side][11] = 0xc8;
						stageScores[side] += 50;
						break;

					case 2:
						unitStats[side][10] += 30;
						if (unitStats[side][10] > maxHealth[owner]) unitStats[side][10] = maxHealth[owner];
						stageScores[side] += 50;
						break;

					case 3:
					case 4:
						unitStats[side][10] -= 5;
						spawnBurst(3, ex, ey);
						break;

					case 5:
						unitStats[side][10] -= 10;
						spawnBurst(1, ex, ey);
						spawnBurst(4, ex, ey);
						break;

					case 6:
						unitStats[side][10] -= 5;
						spawnBurst(2, ex, ey);
						spawnBurst(4, ex, ey);
						break;
					}
				} else {
					// Types 0, 1 and 2 cycle frames 0..3, and drawEnemies shows two images for two
					// frames each.
					switch (kind) {
					case 0:
					case 1:
					case 2:
						if (enemies[side][e][8] < 3) enemies[side][e][8]++;
						else enemies[side][e][8] = 0;
						break;
					}
					int[] next = moveByAngle(ex, ey, enemies[side][e][7], enemies[side][e][9]);
					enemies[side][e][1] = next[0];
					enemies[side][e][2] = next[1];
				}
				// Health is not clamped at 0 here; updateBattleResult checks it with <= 0.
				if (enemies[side][e][6] <= 0 || enemies[side][e][1] + enemyTable[kind][2] < 0 || enemies[side][e][1] > WIDTH_SCREEN) {
					clearSlot(enemies[side][e]);
				}
			}
		}
	}

	/**
	 * Zeroes every element of one array; used to free a particle slot.
	 */
	public void clearArray(int[] values) {
		for (int i = ZERO_PAD; i < values.length; i++) {
			values[i] = 0;
		}
	}

	/**
	 * Zeroes all ten fields of every enemy slot of one side.
	 */
	public void clearEnemies(int side) {
		for (int i = ZERO_PAD; i < enemies[side].length; i++) {
			for (int j = ZERO_PAD; j < enemies[side][j].length; j++) {
				enemies[side][i][j] = ZERO_PAD;
			}
		}
	}

	/**
	 * Zeroes every slot of the shared particle pool.
	 */
	public void clearBullets() {
		for (int i = 0; i < particles.length; i++) {
			for (int j = ZERO_PAD; j < particles[i].length; j++) {
				particles[i][j] = 0;
			}
		}
	}

	/**
	 * Zeroes one enemy slot, marking it free.
	 */
	public void clearSlot(int[] slot) {
		for (int i = ZERO_PAD; i < slot.length; i++) {
			slot[i] = 0;
		}
	}

	/**
	 * Returns a new position moved step pixels in one of eight directions: 1 up, 2 down, 3 left, 4
	 * right, 5 up-left, 6 up-right, 7 down-left, 8 down-right. Diagonals move step on both axes.
	 * Any other value returns the position unchanged. Example: (176, 32) with step 7 and direction
	 * 3 gives (169, 32).
	 */
	public int[] moveByAngle(int x, int y, int step, int dir) {
		switch (dir) {
		case 1:
			y -= step;
			break;

		case 2:
			y += step;
			break;

		case 3:
			x -= step;
			break;

		case 4:
			x += step;
			break;

		case 5:
			x -= step;
			y -= step;
			break;

		case 6:
			x += step;
			y -= step;
			break;

		case 7:
			x -= step;
			y += step;
			break;

		case 8:
			x += step;
			y += step;
			break;
		}
		return new int[] {x, y};
	}

	/**
	 * Advances the shared particles. Debris (kinds 1 and 2) moves, then slows by 2 per frame to a
	 * minimum of 1, and is freed after 4 frames. Kind 3 explosions also last 4 frames, and kinds 4
	 * and 5 last 3.
	 */
	public void updateBullets() {
		for (int i = 0; i < particles.length; i++) {
			int kind = particles[i][0];
			if (kind > 0) {
				int px = particles[i][1];
				int py = particles[i][2];
				int speed = particles[i][3];
				int dir = particles[i][4];
				switch (kind) {
				default:
					break;

				case 1:
				case 2:
					int[] next = moveByAngle(px, py, speed, dir);
					particles[i][1] = next[0];
					particles[i][2] = next[1];
					particles[i][5]++;
					// Example: debris at speed 8 moves 8, 6, 4 and 2 pixels, 20 in total, and is
					// freed on its fourth update.
					particles[i][3] -= 2;
					if (particles[i][3] < 1)
						particles[i][3] = 1;
					if (particles[i][5] >= 4)
						clearArray(particles[i]);
					break;

				case 3:
					particles[i][5]++;
					if (particles[i][5] >= 4)
						clearArray(particles[i]);
					break;

				case 4:
				case 5:
					particles[i][5]++;
					if (particles[i][5] >= 3)
						clearArray(particles[i]);
					break;
				}
			}
		}
	}
	
	/**
	 * Adds at most one speed line to the first free slot of a lane when the shared timer passes 2.
	 * Because both sides call this each frame, the timer rises twice per frame: side 0 spawns on
	 * frames 2, 5, 8 and side 1 on frames 3, 6, 9, one line per lane every 3 frames. If all 20
	 * slots of a lane are in use, no line is added.
	 */
	public void spawnParticles(int side) {
		// This counter belongs to neither side; side 0 and side 1 advance the same value.
		spawnTimer++;
		if (spawnTimer > 2) {
			spawnTimer = 0;
			int baseY = 0;
			if (side == 1) baseY = FIELD_BOTTOM;
			int slot = 0;
			for (slot = 0; slot < effects[side].length; slot++) {
				if (effects[side][slot][0] != 0) continue;
				Random random = new Random();
				// New lines start off screen at x 176..351, at a random y within their lane, with
				// a speed of 5..10.
				int kind = Math.abs(random.nextInt()) % 2 + 1;
				int ex = Math.abs(random.nextInt()) % WIDTH_SCREEN + WIDTH_SCREEN;
				int ey = Math.abs(random.nextInt()) % FIELD_TOP + baseY;
				int life = Math.abs(random.nextInt()) % 6 + 5;
				effects[side][slot][0] = kind;
				effects[side][slot][1] = ex;
				effects[side][slot][2] = ey;
				effects[side][slot][3] = life;
				break;
			}
		}
	}

	/**
	 * Each speed line is a white segment followed by a blue one. Kind 1 has lengths 2 and 2 and
	 * kind 2 has 2 and 1, and boosting adds 2 to each. For example, a boosted kind 1 at x draws
	 * white from x to x+4 and blue from x+5 to x+9.
	 */
	public void drawParticles(int side, Graphics g) {
		int lx = 0, ly = 0;
		int gx = 0, gy = 0;
		if (side == 0 && playerGuarding) {
			gx = 2;
			gy = 2;
		} else if (side == 1 && enemyGuarding) {
			gx = 2;
			gy = 2;
		}
		for (int i = 0; i < effects[side].length; i++) {
			if (effects[side][i][0] == 0) continue;
			switch (effects[side][i][0]) {
			case 1:
				lx = 2;
				ly = 2;
				break;

			case 2:
				lx = 2;
				ly = 1;
				break;
			}
			// The boost is added after the kind's base lengths are set, so it lengthens lines of
			// both kinds.
			lx += gx;
			ly += gy;
			drawLineColor(g, effects[side][i][1], effects[side][i][2], effects[side][i][1] + lx, effects[side][i][2], 0xffffff);
			drawLineColor(g, effects[side][i][1] + lx + 1, effects[side][i][2], effects[side][i][1] + lx + ly + 1, effects[side][i][2], 0x0383FA);
		}
	}

	/**
	 * Moves every active speed line of a lane left by its speed, 3 pixels more while that side
	 * boosts. A line is freed once x is below -30; at speed 5 from x 176 that takes 42 frames.
	 */
	public void updateParticles(int side) {
		int shift = 0;
		if (side == 0 && playerGuarding) shift = 3;
		else if (side == 1 && enemyGuarding) shift = 3;
		for (int i = 0; i < effects[side].length; i++) {
			if (effects[side][i][0] > 0) {
				// The extra 3 pixels make the lines of a boosting lane rush past faster, along
				// with its faster background.
				effects[side][i][1] -= (effects[side][i][3] + shift);
				if (effects[side][i][1] < -30) effects[side][i][0] = 0;
			}
		}
	}

	/**
	 * Zeroes every speed-line slot of one lane.
	 */
	public void clearEffects(int side) {
		for (int i =0; i < effects[side].length; i++){
			for (int j =0; j < effects[side][i].length; j++){
				effects[side][i][j] = 0;
			}
		}
	}
	
	/**
	 * Draws the shared particles from the explosion sheet. Debris kinds 1 and 2 are small fixed
	 * pieces. Kinds 3, 4 and 5 show a different source rectangle and offset for each frame in [5];
	 * kind 3 has four frames and kinds 4 and 5 three, matching their lifetimes in updateBullets.
	 */
	public void drawBullets(Graphics g) {
		for (int i = 0; i < particles.length; i++) {
			int kind = particles[i][0];
			if (kind > 0) {
				int px = particles[i][1];
				int py = particles[i][2];
				switch (kind) {
				default:
					break;

				case 1:
					drawRegion(g, images[IMG_EXPLOSION], px, py, 4, 0, 5, 5);
					break;

				case 2:
					drawRegion(g, images[IMG_EXPLOSION], px, py, 9, 0, 5, 3);
					break;

				case 3:
					// Frame index [5] is advanced by updateBullets, which frees the slot before it
					// can go past the last case.
					switch (particles[i][5]) {
					case 0:
						drawRegion(g, images[IMG_EXPLOSION], px + 7, py + 7, 0, 5, 18, 17);
						break;

					case 1:
						drawRegion(g, images[IMG_EXPLOSION], px + 1, py, 0, 30, 33, 32);
						break;

					case 2:
						drawRegion(g, images[IMG_EXPLOSION], px, py + 1, 18, 0, 36, 30);
						break;

					case 3:
						drawRegion(g, images[IMG_EXPLOSION], px + 4, py, 33, 30, 27, 32);
						break;
					}
					break;

				case 4:
					switch (particles[i][5]) {
					case 0:
						drawRegion(g, images[IMG_EXPLOSION], px - 2, py - 3, 53, 0, 21, 22);
						break;

					case 1:
						drawRegion(g, images[IMG_EXPLOSION], px - 5, py - 4, 76, 0, 26, 24);
						break;

					case 2:
						drawRegion(g, images[IMG_EXPLOSION], px - 11, py - 10, 61, 26, 40, 36);
						break;
					}
					break;

				case 5:
					switch (particles[i][5]) {
					case 0:
						drawRegion(g, images[IMG_EXPLOSION], px - 1, py, 104, 0, 16, 16);
						break;

					case 1:
						drawRegion(g, images[IMG_EXPLOSION], px - 4, py - 3, 123, 2, 22, 23);
						break;

					case 2:
						drawRegion(g, images[IMG_EXPLOSION], px - 10, py - 7, 108, 31, 35, 31);
						break;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Spawns effects at a position. Kind 1 adds three debris pieces with speed 6..10, and kind 2
	 * adds two with speed 4..8, each in a random direction 1..8. Kinds 3, 4 and 5 add one
	 * stationary explosion. updateEnemies passes the enemy's top-left corner.
	 */
	public void spawnBurst(int kind, int x, int y) {
		Random random = new Random();
		switch (kind) {
		case 1:
			for (int i = 0; i < 3; i++)
				addBullet(1, x, y, Math.abs(random.nextInt()) % 5 + 6, Math.abs(random.nextInt()) % 8 + 1);
			break;

		case 2:
			for (int i = 0; i < 2; i++)
				addBullet(2, x, y, Math.abs(random.nextInt()) % 5 + 4, Math.abs(random.nextInt()) % 8 + 1);
			break;

		case 3:
			addBullet(3, x, y, 0, 0);
			break;

		case 4:
			addBullet(4, x, y, 0, 0);
			break;

		case 5:
			addBullet(5, x, y, 0, 0);
			break;
		}
	}

	/**
	 * Writes the effect into the first free particle slot with its frame at 0. If all 20 slots are
	 * in use, the effect is not added.
	 */
	public void addBullet(int kind, int x, int y, int speed, int dir) {
		int slot = 0;
		for (slot = 0; slot < particles.length; slot++) {
			if (particles[slot][0] > 0) continue;
			particles[slot][0] = kind;
			particles[slot][1] = x;
			particles[slot][2] = y;
			particles[slot][3] = speed;
			particles[slot][4] = dir;
			particles[slot][5] = 0;
			break;
		}
	}
	
	/**
	 * Two boxes overlap when, on both axes, the distance between their centres is less than half
	 * the sum of their sizes, using integer halves. Example: 10-wide boxes at x 0 and x 9 have
	 * centres 5 and 14, a gap of 9 < 10, so they hit. At x 10 the gap is 10 and they do not;
	 * touching edges do not count.
	 */
	public boolean hitTest(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		if (Math.abs(ay + ah / 2 - (by + bh / 2)) < (ah + bh) / 2 && Math.abs(ax + aw / 2 - (bx + bw / 2)) < (aw + bw) / 2) {
			return true;
		}
		return false;
	}

	// Advances both players along the map and spawns the enemies of each newly reached column
	public void updateMapScroll() {
		// Once either side has reached the end of the map, progress and spawning stop until the
		// next stage is loaded.
		if (scrollDone != 0) {
			return;
		}
		// Each side adds its lane speed to a tick and moves one column forward when the tick
		// passes 16.
		scrollTickX += bgSpeedX1;
		if (scrollTickX > 16) {
			scrollColumn++;
			scrollTickX = 0;
		}
		scrollTickY += bgSpeedY1;
		if (scrollTickY > 16) {
			scrollRow++;
			scrollTickY = 0;
		}
		// Both progress values are compared with mapWidth. The current column is scanned every
		// frame, but each code is zeroed once it spawns, so it spawns only once.
		if (scrollColumn < mapWidth && scrollRow < mapWidth) {
			for (int row = 0; row < mapRows; row++) {
				byte code = mapData[0][row][scrollColumn];
				// The map row is passed as the lane, which gives the spawn y as row*16 in
				// addEnemy.
				if (code >= 1) {
					addEnemy(0, code, scrollColumn, row);
					mapData[0][row][scrollColumn] = 0;
				}
			}
			for (int row = 0; row < mapRows; row++) {
				byte code = mapData[1][row][scrollRow];
				if (code >= 1) {
					addEnemy(1, code, scrollRow, row);
					mapData[1][row][scrollRow] = 0;
				}
			}
			return;
		}
		scrollDone = 1;
	}

	/**
	 * Adds one enemy for a map code at the right edge of a lane. Code n reads row n - 1 of the
	 * current stage's table {type, speed, life, direction}. For example, code 4 on stage 0 gives
	 * {2, 2, 100, 3}: type 2 (the health pickup), moving left 2 pixels per frame with 100 life.
	 * With no free slot nothing is added.
	 */
	public void addEnemy(int side, int kind, int row, int lane) {
		// A one-entry table is used for stages outside 0..4.
		spawnDefs = new int[][]{{0}};
		switch (stageIndex) {
		case 0:
			spawnDefs = new int[][]{{4, 7, 100, 3}, {3, 7, 100, 3}, {5, 7, 100, 3}, {2, 2, 100, 3}, {1, 2, 100, 3},
					{0, 7, 100, 3}};
			break;
		case 1:
			spawnDefs = new int[][]{{4, 7, 100, 3}, {3, 7, 100, 3}, {5, 7, 100, 3}, {6, 7, 100, 3}, {1, 2, 100, 3},
					{2, 2, 100, 3}, {4, 6, 100, 3}, {3, 6, 100, 3}, {5, 6, 100, 3}, {6, 6, 100, 3}, {1, 2, 100, 3},
					{2, 2, 100, 3}};
			break;
		case 2:
			spawnDefs = new int[][]{{5, 7, 100, 3}, {6, 7, 100, 3}, {0, 7, 100, 3}, {1, 2, 100, 3}, {2, 2, 100, 3},
					{5, 6, 100, 3}, {6, 6, 100, 3}, {0, 6, 100, 3}, {1, 2, 100, 3}, {2, 2, 100, 3}};
			break;
		case 3:
			spawnDefs = new int[][]{{5, 7, 100, 3}, {6, 7, 100, 3}, {0, 7, 100, 3}, {1, 2, 100, 3}, {2, 2, 100, 3},
					{5, 6, 100, 3}, {6, 6, 100, 3}, {0, 6, 100, 3}, {1, 2, 100, 3}, {2, 2, 100, 3}};
			break;
		case 4:
			spawnDefs = new int[][]{{3, 7, 100, 3}, {0, 7, 100, 3}, {4, 7, 100, 3}, {0, 7, 100, 3}, {1, 2, 100, 3},
					{2, 2, 100, 3}};
			break;
		}
		int slot = 0;
		for (slot = 0; slot < enemies[side].length; slot++) {
			if (enemies[side][slot][0] > 0) continue;
			// The spawn x equals WIDTH_SCREEN, just past the right edge; updateEnemies frees an
			// enemy only once x is greater than that, so it survives its first frame.
			int ex = WIDTH_SCREEN;
			int ey = lane * 16;
			if (side == 1) ey += FIELD_BOTTOM;
			// A code beyond the table prints a message and adds nothing. This is only checked once
			// a free slot has been found.
			if (kind > spawnDefs.length) {
				System.out.println("Add Enemy Error");
				return;
			}
			enemies[side][slot][0] = kind;
			enemies[side][slot][1] = ex;
			enemies[side][slot][2] = ey;
			enemies[side][slot][3] = IMG_ELEMENT;
			// The map code stays in [0], which marks the slot active; the enemy type used for
			// drawing and collisions goes into [4].
			enemies[side][slot][4] = spawnDefs[kind - 1][0];
			enemies[side][slot][7] = spawnDefs[kind - 1][1];
			enemies[side][slot][6] = spawnDefs[kind - 1][2];
			enemies[side][slot][9] = spawnDefs[kind - 1][3];
			enemies[side][slot][5] = 0;
			enemies[side][slot][8] = 0;
			return;
		}
	}

	// Draw active enemies for given side
	public void drawEnemies(int side, Graphics g) {
		// Draws each active enemy of a side, clipped to its lane: top-lane enemies are cut at
		// FIELD_TOP, and bottom-lane enemies are cut at FIELD_BOTTOM by moving the source
		// rectangle down.
		for (int i=0; i < enemies[side].length; i++) {
			if (enemies[side][i][0] >= 1) {
				int ex = enemies[side][i][1];
				int ey = enemies[side][i][2];
				int kind = enemies[side][i][4];
				int sx = enemyTable[kind][0];
				int sy = enemyTable[kind][1];
				int sw = enemyTable[kind][2];
				int sh = enemyTable[kind][3];
				// A top-lane enemy whose top is at FIELD_TOP or below is skipped; one that crosses
				// it is shortened to end there.
				if (side == 0) {
					if (ey >= FIELD_TOP) continue;
					if (ey + sh > FIELD_TOP) sh = FIELD_TOP - ey;
				} else if (side == 1) {
					if (ey + sh < FIELD_BOTTOM) continue;
					// Example: an enemy at y 105 with height 16 is drawn from source y + 7 with
					// height 9, at y 112.
					if (ey < FIELD_BOTTOM) {
						sy += FIELD_BOTTOM - ey;
						sh -= FIELD_BOTTOM - ey;
						ey = FIELD_BOTTOM;
					}
				}
				int img = enemies[side][i][3];
				int frame = enemies[side][i][8];
				// Types 0, 1 and 2 switch images on frames 2 and 3: type 0 shifts its source 14
				// pixels right, and types 1 and 2 shift 12 pixels down.
				switch (kind) {
				default:
					drawRegion(g, images[img], ex, ey, sx, sy, sw, sh);
					break;

				case 0:
					if (frame == 0 || frame == 1) {
						drawRegion(g, images[img], ex, ey, sx, sy, sw, sh);
					} else {
						drawRegion(g, images[img], ex, ey, sx + 14, sy, sw, sh);
					}
					break;

				case 1:
					if (frame == 0 || frame == 1) {
						drawRegion(g, images[img], ex, ey, sx, sy, sw, sh);
					} else {
						drawRegion(g, images[img], ex, ey, sx, sy + 12, sw, sh);
					}
					break;

				case 2:
					if (frame == 0 || frame == 1) {
						drawRegion(g, images[img], ex, ey, sx, sy, sw, sh);
					} else {
						drawRegion(g, images[img], ex, ey, sx, sy + 12, sw, sh);
					}
					break;
				}
			}
		}	
	}
	
	/**
	 * Prepares a MIDI player that plays once, but only if no player exists and music is on. It
	 * does not start playback; resumeMusic does. I/O and media errors are ignored.
	 */
	public void playMusicOnce(String path) {
		if (player == null && soundOn == 0) {
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
				player.realize();
				player.prefetch();
				player.setLoopCount(1);
			} catch (IOException e) {
			} catch (MediaException e) {
			}
		}
	}
	
	/**
	 * Like playMusicOnce, but with a very large loop count so the track keeps repeating; callers
	 * close any old player first and then call resumeMusic.
	 */
	public void playMusicLoop(String path) {
		if (player == null && soundOn == 0) {
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
				player.realize();
				player.prefetch();
				// setLoopCount is called on a prefetched player, before it is started.
				player.setLoopCount(16777215);
			} catch (IOException e) {
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Starts a player that is prefetched and not running, and only while music is on. After
	 * pauseMusic the player is prefetched again, so it can be started here.
	 */
	public void resumeMusic() {
		try {
			if (player != null && player.getState() == Player.PREFETCHED && soundOn == 0)
				player.start();
		} catch (MediaException e) {
		}
	}

	/**
	 * Stops the player only if it is running; per the media API, stop moves it back to the
	 * prefetched state.
	 */
	public void pauseMusic() {
		try {
			if (player != null && player.getState() == Player.STARTED)
				player.stop();
		} catch (MediaException e) {
		}
	}

	/**
	 * Releases the player and sets the field to null, so the next play call can create a new one.
	 */
	public void closeMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
	
	/**
	 * Seeds a new store with seven records, each a 4-byte zero int. In a new record store the
	 * record IDs start at 1, so these become records 1..7. Any exception is ignored.
	 */
	public void writeInitialRecords() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			stream1.writeInt(0);
			byte[] bytes = stream.toByteArray();
			stream1.close();
			// Seven records: 1..5 high scores, 6 sound setting, 7 unlocked stage count.
			for (int i = 0; i < 7; i++) {
				recordStore.addRecord(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens or creates the store, seeds it if empty, and reads the seven records in order. Any
	 * exception ends the reads; fields read before it keep their new values, and the rest keep
	 * their old ones.
	 */
	public void loadRecords() {
		try {
			recordStore = RecordStore.openRecordStore("rms", true);
			// A new store means sound on (0) and, after the clamp below, one unlocked stage.
			if (recordStore.getNumRecords() == 0) {
				writeInitialRecords();
				soundOn = 0;
			}
			// Record IDs are 1-based, so loop index i reads record i + 1.
			for (int i = 0; i < 7; i++) {
				byte[] record = recordStore.getRecord(i + 1);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				if (i < 5) {
					highScores[i] = dis.readInt();
				} else if (i == 5) {
					soundOn = dis.readInt();
				} else if (i == 6) {
					stageCount = dis.readInt();
					if (stageCount < 1) {
						stageCount = 1;
					}
				}
				dis.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Stores soundOn as record 6. It appends when the store holds 5 records or fewer, and
	 * otherwise overwrites record 6. Exceptions are swallowed.
	 */
	public void saveSettings() {
		try {
			recordStore = RecordStore.openRecordStore("rms", true);
			if (recordStore.getNumRecords() == 0) {
				writeInitialRecords();
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			stream1.writeInt(soundOn);
			byte[] bytes = stream.toByteArray();
			// After seeding the store already holds 7 records, so the overwrite branch is the one
			// normally taken.
			if (recordStore.getNumRecords() <= 5) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(6, bytes, 0, bytes.length);
			}
			stream1.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Stores stageCount as record 7, appending when the store holds 6 records or fewer and
	 * otherwise overwriting record 7.
	 */
	public void saveStageCount() {
		try {
			recordStore = RecordStore.openRecordStore("rms", true);
			if (recordStore.getNumRecords() == 0) {
				writeInitialRecords();
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			stream1.writeInt(stageCount);
			byte[] bytes = stream.toByteArray();
			if (recordStore.getNumRecords() <= 6) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(7, bytes, 0, bytes.length);
			}
			stream1.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Ranks a score: it goes at the first place where it is strictly greater than the old entry,
	 * and the entries below move down one place, dropping the old fifth. Example: 900, 700, 500,
	 * 300, 100 with score 600 gives rank 3 and 900, 700, 600, 500, 300. A tie does not displace,
	 * and the table is saved only when the score placed.
	 */
	public void insertScore(int score) {
		int[] previous = new int[6];
		newRecordRank = 0;
		for (int i = 0; i < 5; i++) {
			previous[i] = highScores[i];
		}
		int i;
		// If the score places nowhere, i ends at 5 and the shifting loop below does nothing.
		for (i = 0; i < 5; i++) {
			if (score > previous[i]) {
				highScores[i] = score;
				newRecordRank = i + 1;
				break;
			}
		}
		// Each lower entry takes the old value one rank above, read from the copy taken before
		// anything was overwritten.
		for (i = i + 1; i < 5; i++) {
			highScores[i] = previous[i - 1];
		}
		if (newRecordRank != 0) {
			saveScores();
		}
	}

	/**
	 * Overwrites records 1..5 with the five high scores, seeding the store first if it is empty.
	 * Exceptions are swallowed.
	 */
	public void saveScores() {
		try {
			recordStore = RecordStore.openRecordStore("rms", true);
			if (recordStore.getNumRecords() == 0) {
				writeInitialRecords();
			}
			for (int i = 0; i < 5; i++) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				DataOutputStream stream1 = new DataOutputStream(stream);
				stream1.writeInt(highScores[i]);
				stream1.close();
				byte[] bytes = stream.toByteArray();
				recordStore.setRecord(i + 1, bytes, 0, bytes.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.getMessage();
		}
	}
}
