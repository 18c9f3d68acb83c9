/*
 * Copies one asset file to a path on the file system in the background and reports progress and
 * completion as messages to HackHandler's shared instance. execute takes the asset path first and
 * the destination path second, and missing parent folders of the destination are created. After
 * each chunk is written, a per-mille progress value is sent.
 */
package net.selvonex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopyTask extends AsyncTask<String, Long, Long> {

	Context context;

	public AssetCopyTask(Context ctxt) {
		context = ctxt;
	}

	@Override
	protected Long doInBackground(String... paths) {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			String inPath = paths[0];
			String outPath = paths[1];

			if (!new File(outPath).getParentFile().exists())
				new File(outPath).getParentFile().mkdirs();

			input = context.getAssets().open(inPath);
			output = new FileOutputStream(outPath);

			long total = input.available();// 获取文件流的字节总数。
			long last = 0;// 已经复制的字节数

			byte buf[] = new byte[8192];
			int len;
			while ((len = input.read(buf)) != -1) {
				output.write(buf, 0, len);

				last += len;
				// Taking the larger of the two keeps the denominator at least the bytes copied, so
				// the reported value never exceeds 1000.
				publishProgress(last, Math.max(last, total));// 使用publishProgress,会自动调用onProgressUpdate方法
			}

			// The result is 100 when the copy succeeds and -1 when it throws; only a copy that
			// succeeds sends the end message.
			return 100L;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both the success and the failure path, before either result is handed back.
			try {
				if (output != null)
					output.flush();
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return -1L;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Long n) {
		super.onPostExecute(n);

		if (n == 100L)
			HackHandler.instance().sendEmptyMessage(HackHandler.MSG_COPY_END);
	}

	// 以千分比发送复制进度
	@Override
	protected void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);

		long p = progress[0];
		long all = progress[1];

		// Example: 4096 of 8192 bytes gives 4096 * 1000 / 8192 = 500; the denominator is positive
		// because each published chunk holds at least one byte.
		int per = (int)((p * 1000) / all);
		
		Message msg = new Message();
		msg.what = HackHandler.MSG_COPY_PROGRESS;
		msg.obj = per;
		
		HackHandler.instance().sendMessage(msg);
	}
}
