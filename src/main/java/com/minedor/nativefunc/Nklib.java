package com.minedor.nativefunc;

import android.content.Context;

public class Nklib
{
	static
	{
		System.loadLibrary("nklib");
	}
	public static native int  init(Context cnt);
	public static native void setOwner(Context cnt);
	public static native void setUnOwner(Context cnt);
}
