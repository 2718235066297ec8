/*
 * Callback for fetching stored messages: the BmobIMMessage list and the error reach done on the
 * main thread. The list is null when internalDone was called with only an error.
 */
package cn.bmob.newim.listener;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 获取消息回调
 */
public abstract class MessagesQueryListener extends BmobListener1<List<BmobIMMessage>> implements IListener{

    public abstract void done(List<BmobIMMessage> list, BmobException e);
    @Override
    protected void postDone(List<BmobIMMessage> list, BmobException e) {
        done(list,e);
    }
}
