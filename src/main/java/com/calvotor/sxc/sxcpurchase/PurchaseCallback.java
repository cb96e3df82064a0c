/*
 * Forwards billing outcomes to the Unity GameObject named at construction by calling
 * UnityPlayer.UnitySendMessage with a Unity-side method name and a string argument. Purchase
 * results all go to UpdatedTransactions and differ only in the argument. Request results use
 * RequestDidReceiveResponse or RequestDidFailWithError, which gets an empty argument. Transaction
 * notices pass the transaction id.
 */
package com.calvotor.sxc.sxcpurchase;

import com.unity3d.player.UnityPlayer;

/**
 * 購入チャンネルコールバッククラス
 *
 */
public class PurchaseCallback
{
	/**
	 * Never reassigned, so every message from this object goes to the same GameObject.
	 */
	private String gameObjectName;

	public PurchaseCallback(String gameObjectName)
	{
		this.gameObjectName = gameObjectName;
	}

	public void onFinishTransactionCommit(String transactionId)
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "FinishTransactionCommit", transactionId);
	}

	public void onPurchaseCanceled()
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "UpdatedTransactions", "TransactionCancelled");
	}

	public void onPurchaseFailed()
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "UpdatedTransactions", "TransactionFailed");
	}

	public void onPurchaseSuccess()
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "UpdatedTransactions", "TransactionPurchased");
	}

	public void onRequestComplete()
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
								      "RequestDidReceiveResponse", "RequestCompleted");
	}

	public void onRequestFailed()
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "RequestDidFailWithError", "");
	}

	public void onRequestInvalid()
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "RequestDidReceiveResponse",
							          "RequestInvalid");
	}

	public void onTransactionCommit(String transactionId)
	{
		UnityPlayer.UnitySendMessage(gameObjectName,
							          "OnTransactionCommit", transactionId);
	}
}
