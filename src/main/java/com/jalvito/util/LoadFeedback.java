/*
 * Fetches feedback data from the feedback service as soon as an instance is constructed and hands
 * the response bytes to JSonParser.getFeedback. readOfflineState instead feeds a cached
 * feedback.json from the content directory to the same parser. finished_loading becomes true only
 * after a network response has been parsed, and callers poll it through getFinished.
 */
package com.jalvito.util;

import com.talnomex.conference.App;
import com.talnomex.conference.parser.JSonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LoadFeedback {

	public boolean finished_loading = false;

	public LoadFeedback() {
		loadData();
	}

	public void loadData() {

		String url = NetworkUtils.FEEDBACK_SERVICE;
		// start web download
		WebServiceClient.doGet(url, new FeedbackWebServiceCallback(url));
	}

	public boolean readOfflineState() {

		boolean readed = false;

		String dirPath = SDCardUtil.getContentDir(App.getContext()) + "/feedback.json";

		File mu = new File(dirPath);

		if (mu.exists()) {
			FileInputStream fis;


			try {
				fis = new FileInputStream(mu);



				// Set as soon as the file opens, so the method returns true even if a read error
				// stops the copy part-way.
				readed = true;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				try {

					// Copies in 1024-byte chunks until read returns -1 at end of file.
					for (int readNum; (readNum = fis.read(buf)) != -1;)

					{
						bos.write(buf, 0, readNum);
						System.out.println("read " + readNum + " bytes,");
					}
				} catch (IOException e) {


				}

				try {
					fis.close();
				} catch (IOException e) {
				}
				byte[] xml = bos.toByteArray();

				JSonParser jParser = new JSonParser();
				jParser.getFeedback(xml);




			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}


		return readed;
	}

	public boolean getFinished() {

		return finished_loading;
	}

	public class FeedbackWebServiceCallback implements WebServiceClient.IWebserviceCallback {

		String url;
		ByteArrayInputStream stream = null;
		public boolean loading = false;

		public FeedbackWebServiceCallback(String url) {
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser jParser = new JSonParser();
			jParser.getFeedback(response);
			finished_loading = true;



		}

		@Override
		public void onError(Exception e) {

			loading = false;

		}


	}


}
