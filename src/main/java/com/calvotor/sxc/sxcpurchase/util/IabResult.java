/*
 * Immutable pair of a response code and a message; only code 0 counts as success, and toString
 * joins both, for example "IabResult: Setup successful. (response: 0)".
 */
package com.calvotor.sxc.sxcpurchase.util;

/**
 * 課金処理の結果
 *   0 は成功、それ以外は課金サービスの応答コード、または IabHelper の負のエラーコード
 */
public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public int getResponse()
    {
        return response;
    }

    public boolean isSuccess()
    {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
