/*
 * Wraps a local file into a BmobFile when the message is built from a path or file, and uploads it
 * in blocks, reporting to the listener through UploadCallback.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;

import java.io.File;

/**
 * 文件类消息体
 */
public class BmobIMFileMessage extends IMFileMessage{
	protected BmobFile bmobFile;

	public BmobIMFileMessage() {
        super();
    }

	public BmobIMFileMessage(String localPath) {
		this(new File(localPath));
	}

	public BmobIMFileMessage(File localFile) {
		super(localFile);
		this.bmobFile = new BmobFile(localFile);
	}

	@Override
	public void upload(final FileUploadListener listener) {
		// The no-argument constructor leaves bmobFile null, so upload fails at once with a
		// params-null error.
		if(bmobFile == null){
			listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(), "bmobFile is null"));
		}else {
			// 分块上传文件
			bmobFile.uploadblock(BmobIM.appContext, new UploadCallback(this, listener));
		}
	}

	public BmobFile getBmobFile(){
		return bmobFile;
	}
}
