package com.milelio.ebook.logic.model;

/**
 * 阅读设置实体类
 */
public class SettingNode {
	public int brightness;//手动亮度
	public int mode;//阅读模式(0:日间模式 3:夜间模式)
	public int fontsize;//字体大小(0:小 1:中 2:大 3:特大)
	public int textcolor;//文字颜色(0:默认 1:粉色 2:蓝色 3:绿色)
	/**
	 * These fields are stored as codes. drawText checks bg 4 in night mode and then draws with the
	 * light text color.
	 */
	public int bg;//背景色(0:亮金 1:水蓝 2:粉色 3:清新 4:清晕 5:白色 6:黑)
	public int showType;//翻页风格(0:上下滑动 1:左右滑动(仿真) 2:左右滑动(平移) 3:左右滑动(覆盖))
	public int showMode;//显示模式(0:横屏 1:竖屏)
	public int readMode;//滚动模式(0:自动滚动 1:一键滚动 2:手动滚动)
	public int orderType;//排序类型 0:读万卷书 1:行万里路
	//修改以后的字号
	public int fontChangeSize;
	//字体样式
	public int typeface;
	//日间和夜间亮度
	public int brightnessOfLight,brightnessOfNight;
}
