/*
 * Static HTTP helpers: text fetches over HttpURLConnection or Apache HttpClient, form and XML
 * posts, host extraction from a URL, and file downloads, whole or resumed, with progress sent to a
 * Handler. Most text methods report failure with the string "NO" instead of throwing, while the
 * XML post gives "fail" or an empty string. Downloads return 1 or -1. Timeouts are in
 * milliseconds, and progress messages carry a String in msg.obj holding the fraction done.
 */
package com.teltetra.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnent {

	/**
	 * Applies time to both connect and read, and appends "\n" to every line, so a body "a\nb"
	 * comes back as "a\nb\n". Any exception yields "NO".
	 */
	public static String getStringForWeb(String url, int time) {
		HttpURLConnection conn = null;
		String result = "";
		BufferedReader reader = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(time);
			conn.setReadTimeout(time);
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				result += line + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "NO";
		} finally {
			// Runs on both paths; if anything here throws, the method returns "NO" even after a
			// complete read.
			try {
				conn.connect();
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				return "NO";
			}
		}
		
		// A body with no lines is reported as "NO" as well.
		if (result == null || result.equals("")) {
			System.out.println("数据为空"+url);
			return "NO";
		}
		return result;
	}

	/**
	 * Only a 200 status replaces the default "NO" with the body, decoded as UTF-8; other statuses
	 * and exceptions both yield "NO".
	 */
	public static String doHttpGet(String httpUrl, int time) {
		String result = "NO";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, time);
			HttpConnectionParams.setSoTimeout(httpParameters, time);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(httpUrl);
			request.setHeader("Charset", "UTF-8");
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			result = "NO";
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as doHttpGet, but sends a POST with no body.
	 */
	public static String doHttpPost(String httpUrl, int time) {
		String result = "NO";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, time);
			HttpConnectionParams.setSoTimeout(httpParameters, time);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost request = new HttpPost(httpUrl);
			request.setHeader("Charset", "UTF-8");
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			result = "NO";
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends parmas as a form body; time is in ms. Only a 200 status yields the body. Only an
	 * IOException leaves "NO"; other exceptions propagate.
	 */
	public static String doHttpPost(String url, Map<String, String> parmas, int time) {

		String result = "NO";
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.connection.timeout", time);
			client.getParams().setParameter("http.socket.timeout", time);
			HttpPost httpPost = new HttpPost(url);

			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			// A null map sends an empty form body.
			if (parmas != null) {
				Set<String> keys = parmas.keySet();
				for (Iterator<String> i = keys.iterator(); i.hasNext();) {
					String key = i.next();
					pairs.add(new BasicNameValuePair(key, parmas.get(key)));
				}
			}

			// Names and values are URL-encoded as UTF-8.
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(p_entity);
			HttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			// The entity stream is fetched before the status check; for any status other than 200
			// it is left unread.
			if (response.getStatusLine().getStatusCode() == 200) {
				result = convertStreamToString(content);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Decodes with the default charset and joins lines without separators, so "a\nb" becomes "ab".
	 * A read error returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Posts soap as a text/xml UTF-8 body, or sends no body when soap is null. Returns the body on
	 * 200, an empty string on other statuses, and "fail" on any exception.
	 */
	public static String doHttpPost(String httpUrl, String soap, int time) {
		String result = "";
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, time);
			HttpConnectionParams.setSoTimeout(httpParameters, time);
			HttpPost request = new HttpPost(httpUrl);
			request.setHeader("Content-Type", "text/xml; charset=utf-8");
			if (soap != null) {
				StringEntity se = new StringEntity(soap, "UTF-8");
				se.setContentType("text/xml");
				request.setEntity(se);
			}
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			result = "fail";
			e.printStackTrace();
		}
		return result;
	}

	public static String format_CMWAP_ServerName(String url) {
		String newUrl = url;
		if (url.indexOf("//") > 0) {
			newUrl = url.substring(url.indexOf("//") + 2);
		}

		// A URL with no path after the host is the host itself.
		String ServerName = newUrl.indexOf("/") < 0 ? newUrl : newUrl.substring(0, newUrl.indexOf("/"));
		return ServerName;
	}

	/**
	 * 下载文件，从已有大小 size 处续传
	 * 
	 * @return 1 成功, -1 失败
	 */
	public static int doDownloadTheFile_test(String url, String filePath, String filename, long size, Handler handler) {
		InputStream is = null;
		RandomAccessFile fos = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpClient client_test = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpGet request_test = new HttpGet(url);

			// This first GET is used only for its Content-Length, which is -1 when unknown. A
			// nonzero length equal to size means the file is already complete. In that case
			// progress "1" is sent and nothing is downloaded, so handler must be non-null on this
			// path.
			HttpResponse response = client_test.execute(request_test);
			HttpEntity entity = response.getEntity();
			long fileSize = entity.getContentLength();
			if (fileSize != 0 && fileSize == size) {
				Message msg = new Message();
				msg.obj = "" + 1;
				handler.sendMessage(msg);
				return 1;
			}

			// Requests the rest from offset size, e.g. "bytes=4096-10240" for size 4096 and a
			// length of 10240.
			Header header_size = new BasicHeader("Range", "bytes=" + size + "-" + fileSize);
			request.addHeader(header_size);
			response = client.execute(request);
			is = response.getEntity().getContent();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}

			SDCardUtil.createFolder(filePath);// 创建文件夹
			File myTempFile = new File(filePath + "/" + filename);
			fos = new RandomAccessFile(myTempFile, "rw");
			// Writing starts at size, after the bytes already on disk; the file is not truncated
			// first.
			fos.seek(size);
			byte[] buf = new byte[1024];
			int ch = -1;
			long downloadfilesize = 0;
			while ((ch = is.read(buf)) > 0) {
				fos.write(buf, 0, ch);
				if (handler != null) {
					Message msg = new Message();
					downloadfilesize += ch;
					// Progress counts the bytes already on disk. With size 4096 and fileSize
					// 10240, the first 1024-byte chunk gives (1024 + 4096) / 10240 = 0.5.
					double rate = ((double) (downloadfilesize + size)) / fileSize;
					msg.obj = String.valueOf(rate);
					handler.sendMessage(msg);
				}
			}
			is.close();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			close(is, fos);
		}
	}

	/**
	 * 获取文件大小
	 * 
	 * @param url
	 * @return 文件大小, 出错时为 -1
	 */
	public static long getHttpFileSize(String url) {
		// Stays -1 if the request fails. Otherwise it is the Content-Length from a full GET whose
		// body is not read, and that value may itself be negative when the length is unknown.
		long fileSize = -1;
		try {
			HttpClient client_test = new DefaultHttpClient();
			HttpGet request_test = new HttpGet(url);

			HttpResponse response = client_test.execute(request_test);
			HttpEntity entity = response.getEntity();
			fileSize = entity.getContentLength();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileSize;

	}

	/**
	 * Overwrites file with the whole body, using 10-second timeouts; returns 1 on success and -1
	 * on any exception.
	 */
	public static int download(String url, File file) {

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams().setParameter("http.connection.timeout", 10000);
			client.getParams().setParameter("http.socket.timeout", 10000);

			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			is = response.getEntity().getContent();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			fos = new FileOutputStream(file);
			byte[] buf = new byte[10240];
			int ch = -1;
			while ((ch = is.read(buf)) > 0) {
				fos.write(buf, 0, ch);
			}

			is.close();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(is, fos);
		}
		return -1;
	}

	public static int downloadFile(String url, String filePath, String filename, Handler handler) {
		InputStream is = null;
		RandomAccessFile fos = null;
		try {
			// A separate request supplies the total for progress; a zero length aborts with -1
			// before any download.
			long size = getHttpFileSize(url);
			if (size == 0) {
				return -1;
			}

			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);

			HttpResponse response = client.execute(request);
			is = response.getEntity().getContent();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}

			SDCardUtil.createFolder(filePath);// 创建文件夹
			File myTempFile = new File(filePath + "/" + filename);
			fos = new RandomAccessFile(myTempFile, "rw");
			// 覆盖旧文件：去掉比新文件长的旧内容
			fos.setLength(0);
			byte[] buf = new byte[1024];
			int ch = -1;
			long downloadfilesize = 0;
			while ((ch = is.read(buf)) > 0) {
				fos.write(buf, 0, ch);
				if (handler != null) {
					Message msg = new Message();
					downloadfilesize += ch;
					// Fraction of the total so far: with size 2048, the first 1024-byte chunk
					// sends "0.5".
					double rate = ((double) downloadfilesize) / size;
					msg.obj = String.valueOf(rate);
					handler.sendMessage(msg);
				}
			}
			is.close();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			close(is, fos);
		}

	}

	public static int download(String url, String filePath, String filename) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			is = response.getEntity().getContent();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			SDCardUtil.createFolder(filePath);// 创建文件夹
			// The file is opened from filename alone, so filename must hold the full path;
			// filePath only decides which folder is created.
			File myTempFile = new File(filename);
			fos = new FileOutputStream(myTempFile);
			byte[] buf = new byte[1024];
			int ch = -1;
			while ((ch = is.read(buf)) > 0) {
				fos.write(buf, 0, ch);
			}
			is.close();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			close(is, fos);
		}

	}

	/**
	 * Null entries are skipped, and a failed close is logged without stopping the rest.
	 */
	private static void close(Closeable... streams) {
		for (Closeable stream : streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
