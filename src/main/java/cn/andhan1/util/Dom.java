package cn.andhan1.util;

/**
 * Values shared by the screens: the server addresses, the signed-in account, the server's config,
 * the last location and the screen size.
 */
public class Dom {
	/** The server base; the bike server stand-in listens here on this machine. */
	public static String Path = "http://localhost:8086/";
	public static String UserApi = Path + "api/user.ashx";
	public static String AdPath = Path + "api/ad.ashx";
	public static String AlipayRefund = Path + "api/refund.ashx";

	// 账户
	public static String UserID = "";
	public static String UserName = "";
	public static String UserToKen = "";
	public static String DeviceToken = "";
	public static String UserFace = "";
	public static String UserTName = "";
	public static String UserIdCard = "";
	public static String UserAlipay = "";
	public static String UserAlipayName = "";
	public static String AppMoney = "";
	public static String AppProfit = "";
	public static String AppHadProfit = "";
	public static String YJMoney = "";
	public static String YJOrderNumber = "";
	public static String YJPayType = "";

	// 配置
	public static String Money = "";
	public static String IsFree = "";
	public static String FreesDate = "";
	public static String FreeeDate = "";
	public static String YuYueTimes = "";
	public static String RenGouPrice = "";
	public static String YJPrie = "";

	// 位置与屏幕
	public static String Lat = "0";
	public static String Lng = "0";
	public static int W;
	public static int H;

	/** The server's version as digits, compared with the app's versionCode. */
	public static int ServerCode;
	/** Set when the riding panel is to be shown on the next resume. */
	public static boolean NotiKey = false;
}
