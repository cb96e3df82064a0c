package com.calvotor.sxc.sxcpurchase;

public final class R
{
	private R()
	{
	}
}
