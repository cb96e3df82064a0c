/*
 * Opens the platform document picker for Unity and reads the picked document into memory.
 * showFileSelector stores the Unity callback names and picker settings on a new headless fragment
 * and adds it. onCreate then launches an ACTION_OPEN_DOCUMENT chooser, and onActivityResult routes
 * the open result to openResult. openResult removes the fragment, reads the whole document through
 * the ContentResolver into _binData, and sends the URI path to the success callback, or calls the
 * cancel or error callback instead. The bytes stay on the instance returned by showFileSelector
 * and are read through getBinData.
 */
package com.calvotor.sxc.sxcfileselector;

import static com.calvotor.sxc.sxccommon.DebugUtil.IsDebug;
import static com.calvotor.sxc.sxccommon.DebugUtil.Log;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvotor.sxc.sxccommon.SxcActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルセレクター
 *   OSのファイルセレクター呼出し用クラス
 */
public class SxcFileSelector extends Fragment
{
    /**
     * ファイルのパスを受け取る
     */
    private String _callbackGameObject;
    /**
     * Unity method on _callbackGameObject that receives the picked document's URI path. When it is
     * null or empty, no success message is sent, though _binData is still filled.
     */
    private String _callbackMethod;

    /**
     * エラー内容を受け取る
     */
    private String _callbackErrorMethod;

    /**
     * ユーザーキャンセル通知を受け取る
     */
    private String _callbackCancelMethod;

    /**
     * Returns the array that openResult read. It is null until a read succeeds, and again after
     * dispose.
     */
    public byte[] getBinData()
    {
        return _binData;
    }
    /**
     * Clears the stored callback names, settings and data, then removes this fragment from the
     * shared activity's fragment manager with a new transaction.
     */
    public void dispose()
    {
        _callbackGameObject = null;
        _callbackMethod = null;
        _callbackErrorMethod = null;
        _selectType = null;
        _fragmentTitle = null;
        _binData = null;

        SxcActivity activity = SxcActivity.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * ファイルセレクターを表示
     * @param gameObjectName : ゲームオブジェクト名
     * @param callbackMethodName : コールバックメソッド名
     * @param callbackErrorMethodName : エラーコールバックメソッド名
     * @param callbackCancelMethodName : キャンセルコールバックメソッド名
     * @param fragmentTitle : フラグメントタイトル
     * @param selectType : 選択タイプ
     * @param selectMimeTypes : 選択MIMEタイプ
     * @return SxcFileSelector
     */
    public static SxcFileSelector showFileSelector(String gameObjectName, String callbackMethodName, String callbackErrorMethodName, String callbackCancelMethodName, String fragmentTitle, String selectType, String [] selectMimeTypes )
    {
        if (IsDebug)Log.i("Unity", "SxcFileSelector.showFileSelector( title:" + fragmentTitle + " type:" + selectType + ")");
        SxcActivity activity = SxcActivity.getActivity();
        SxcFileSelector selector = new SxcFileSelector();

        // The fields must be set before the fragment is added, because onCreate reads _selectType,
        // _selectMimeTypes and _fragmentTitle once the transaction runs.
        selector._callbackGameObject = gameObjectName;
        selector._callbackMethod = callbackMethodName;
        selector._callbackErrorMethod = callbackErrorMethodName;
        selector._callbackCancelMethod = callbackCancelMethodName;
        selector._fragmentTitle = fragmentTitle;
        selector._selectType = selectType;
        selector._selectMimeTypes = selectMimeTypes;

        FragmentManager fragmentManager = activity.getFragmentManager();
        if (IsDebug && fragmentManager == null)Log.e("Unity", "SxcFileSelector.showFileSelector. FragmentManager is null.");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (IsDebug && transaction == null)Log.e("Unity", "SxcFileSelector.showFileSelector. FragmentTransaction is null.");
        // The fragment is added by tag with no container view, so it has no UI of its own and only
        // starts the picker and receives its result. commit schedules the transaction, so onCreate
        // runs later on the main thread rather than inside this call.
        transaction.add(selector, TAG);
        transaction.commit();

        // The instance is returned so the caller can later read getBinData and call dispose on it.
        return selector;
    }


    /**
     * 作成
     * @param savedInstanceState : 保存済みインスタンス情報
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("Unity", "SxcFileSelector.onCreate()");
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to documents that can be
        // opened as a stream, which openResult relies on when it calls openInputStream.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(_selectType);
        // EXTRA_MIME_TYPES narrows the choice beyond setType and is added only for a non-null
        // array with at least one entry.
        if (_selectMimeTypes != null && _selectMimeTypes.length > 0)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, _selectMimeTypes);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chooser is titled with _fragmentTitle, and OpenRequestCode tags the request so
        // onActivityResult can route the answer to openResult.
        startActivityForResult(Intent.createChooser(intent, _fragmentTitle), OpenRequestCode);
    }

    /**
     * Activityの結果受け取り
     * @param requestCode : リクエストコード
     * @param resultCode : 結果コード
     * @param data : Intentデータ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code are ignored, and EditRequestCode goes to editResult,
        // which only logs.
        if (requestCode == OpenRequestCode)
            openResult(requestCode, resultCode, data);
        else if (requestCode == EditRequestCode)
            editResult(requestCode, resultCode, data);
    }

    /**
     * オープン結果
     * @param requestCode : リクエストコード
     * @param resultCode : 結果コード
     * @param data : Intentデータ
     */
    private void openResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("Unity", "SxcFileSelector.onActivityResult() openResult");
        // The fragment is removed first, so it leaves the manager on every path below, including
        // cancel, error and read failure.
        SxcActivity activity = SxcActivity.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        transaction.commit();

        // RESULT_CANCELED, which is also what backing out of the picker returns, goes to the
        // cancel callback with the fixed text "cancel.".
        if (resultCode == Activity.RESULT_CANCELED)
        {
            // ユーザーキャンセル
            UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackCancelMethod, "cancel.");
        }
        else if (resultCode != Activity.RESULT_OK)
        {
            if (IsDebug)
            {
                if (data == null)
                    Log.e("Unity", "Error SxcFileSelector.onActivityResult. resultCode:" + resultCode + "  OK is " + Activity.RESULT_OK + "  data:null");
                else
                    Log.e("Unity", "Error SxcFileSelector.onActivityResult. resultCode:" + resultCode + "  OK is " + Activity.RESULT_OK + "  data:" + data.toString());
            }
            // Any other non-OK code goes to the error callback, and the text depends only on
            // whether data is null. For example, resultCode 2 with data present sends
            // "...result:2".
            if (data == null)
                sendErrorMessage("Error SxcFileSelector.onActivityResult. data is null.");
            else {
                sendErrorMessage("Error SxcFileSelector.onActivityResult. result:" + resultCode);
            }
        }
        else
        {
            // On RESULT_OK, data.getData() holds the content URI of the picked document.
            Uri fileUri = data.getData();
            byte[] buffer = null;
            Context context = activity.getApplicationContext();
            InputStream input = null;
            ByteArrayOutputStream output;
            try {
                ContentResolver resolver = context.getContentResolver();
                input = resolver.openInputStream( fileUri );
                output = new ByteArrayOutputStream();
                // The loop reads in 1024-byte chunks until read returns -1. For example, a
                // 2500-byte document takes reads of 1024, 1024 and 452 bytes before the end is
                // reached.
                byte[] temp = new byte[1024];
                int len = 0;
                while( (len = input.read(temp)) >= 0 ) output.write(temp, 0, len);
                // buffer stays null if any step above throws, which is how the check after the
                // finally block knows to stop.
                buffer = output.toByteArray();
            } catch (Exception e) {
                if (IsDebug == true) {
                    Log.e("Unity", "SxcFileSelector.onActivityResult() Exception. -  " + e.toString());
                    Log.e("Unity", " Exception message:"+e.getMessage());
                    StackTraceElement[] stackTraceElement = e.getStackTrace();
                    Log.e("Unity", " Exception stackTrace:"+stackTraceElement.toString());
                }
                // The exception's message goes to the error callback. getMessage can be null for
                // some exceptions.
                sendErrorMessage(e.getMessage());
            } finally {
                // The stream is closed on success and on failure alike. An IOException while
                // closing is swallowed, so it cannot replace the outcome already decided.
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                }
            }
            // After a failed read the error has already been sent, so the method ends without a
            // success message and _binData stays unset.
            if (buffer == null)
                return;

            _binData = buffer;
            // Unity receives only the URI's path component, not the bytes. For a content URI that
            // path is whatever the document provider chose, so the data itself has to be fetched
            // with getBinData.
            String path = fileUri.getPath();
            if (_callbackGameObject != null && _callbackMethod != null && !_callbackGameObject.isEmpty() && !_callbackMethod.isEmpty())
                UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackMethod, path);
        }
    }

    /**
     * 編集結果
     * @param requestCode : リクエストコード
     * @param resultCode : 結果コード
     * @param data : Intentデータ
     */
    private void editResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("Unity", "SxcFileSelector.onActivityResult() editResult");
    }

    /**
     * エラーメッセージ送信
     * @param message : Unity側へ送信するエラーメッセージ
     */
    private void sendErrorMessage(String message)
    {
        // Nothing is sent when the target object or error method name is null or empty, so errors
        // go unreported if no error callback was given.
        if (_callbackGameObject != null && _callbackErrorMethod != null && !_callbackGameObject.isEmpty() && !_callbackErrorMethod.isEmpty())
            UnityPlayer.UnitySendMessage(_callbackGameObject, _callbackErrorMethod, message);
    }

    /**
     * Defaults to an empty string until showFileSelector sets it, and onCreate passes it to
     * setType.
     */
    private String _selectType = "";
    private String[] _selectMimeTypes;
    private String _fragmentTitle = "";
    private byte[] _binData;

    /**
     * TAG names the fragment inside the fragment manager.
     */
    private static final String TAG = "SxcFileSelectorFragment";
    /**
     * onActivityResult compares the incoming code against OpenRequestCode and EditRequestCode to
     * pick the handler.
     */
    private static final int OpenRequestCode = 111111;
    private static final int EditRequestCode = 111112;
}
