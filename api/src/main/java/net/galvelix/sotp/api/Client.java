/*
 * Runs a UDP client for a line-based request/response protocol, with one remote host and port per
 * instance. run() opens the socket and starts four background loops: the send queue, the CALL
 * timeout scan, duplicate cleanup and the heartbeat. It then reads datagrams and hands each one to
 * ReceiveDataDeal on a pool. Outgoing packets go through send() into sendDatas, where SendDataDeal
 * stamps CALLs with the session id and may encrypt them with ssl_pwd; RewireRunnable resends any
 * packet that has not been ACKed. Incoming packets are parsed, ACKed, deduplicated and passed to
 * receiveData, which keeps the session fields sessionIdCur, sessionCallIdCur and ssl_pwd.
 * registerCallback must come before run, because most paths call the callback without a null
 * check.
 */
package net.galvelix.sotp.api;

import com.entboost.Log4jLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.NotYetConnectedException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.AtFile;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.entity.Ua;
import net.galvelix.sotp.utils.AESEncrypt;
import net.galvelix.sotp.utils.ByteUtils;
import net.galvelix.sotp.utils.CallBackUtilsSotp;
import net.galvelix.sotp.utils.InetAddressUtils;
import net.galvelix.sotp.utils.RSAEncrypt;

import org.apache.commons.lang3.ArrayUtils;

/**
 * run() is the receive loop; starting it on a thread starts every other loop too, and they all
 * stop once isOpen is cleared.
 */
public class Client implements Runnable{
	private static String TAG = Client.class.getSimpleName();
	private static String LONG_TAG = Client.class.getName();
	/**
	 * 是否开启客户端
	 */
	
	private volatile boolean isOpen = false;
	/**
	 * Twenty threads that parse received packets. The pool is created when run starts and set to
	 * null by closeThreadPool.
	 */
	private ExecutorService threadPool;
	/**
	 * Gets one RewireRunnable for the first send of each packet that asks for an ACK.
	 */
	private ExecutorService rewireDataThreadPool;

	/**
	 * Receive buffer size; DatagramSocket drops the bytes of a longer datagram that do not fit.
	 */
	private static final int DATA_LEN = 2048;
	private DatagramSocket udpSocket;
	/**
	 * Resolved on the first executeSendPacket, so until something has been sent, isFromRemote
	 * rejects every incoming packet.
	 */
	private InetAddress remoteInetAddr;

	/**
	 * 用来管理接受到的重复数据包
	 */
	private RepeatDataManager repeatDataManager = new RepeatDataManager();
	
	/**
	 * Holds the packets that still wait for an ACK, by seq; acceptACK is fed by received packets,
	 * and RewireRunnable checks the list before each resend.
	 */
	private RewireDataManager rewireDataManager = new RewireDataManager();
	
	/**
	 * 用来管理待发送的数据包
	 */
	private Vector<SendData> sendDatas = new Vector<SendData>();
	/**
	 * CALL packets by callback key; an entry leaves when a CALL reply carries the same key, or
	 * when OverTimeRunnable finds it at least 15 s old.
	 */
	private ConcurrentHashMap<String, SendData> sendDatasOverTime = new ConcurrentHashMap<String, SendData>(); 

	
	/**
	 * 接口回调
	 */
	private ClientCallBack callback;
	
	/**
	 * When true, CALL bodies go out through toEncryptBytes(ssl_pwd), received CALLs have their Sd
	 * block decrypted, and the Sd of an OPEN reply is RSA-decrypted into ssl_pwd.
	 */
	private boolean isEncrypt = false;
	
	/**
	 * Its public key is put into the encrypted OPEN request, and its private key decrypts the OPEN
	 * reply's Sd.
	 */
	protected RSAEncrypt rSAEncrypt = new RSAEncrypt();
	
	public RSAEncrypt getrSAEncrypt() {
		return rSAEncrypt;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt) {
		this.isEncrypt = isEncrypt;
	}
	private String home;
	
	public String getHome() {
		return home;
	}
	private int port;

	
	public boolean isOpen() {
		return isOpen;
	}

	public synchronized void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * Clears the duplicate and resend state only; the queue, the timeout map and the session
	 * fields stay as they are.
	 */
	public void clearAll() {
		repeatDataManager.clear();
		rewireDataManager.clear();
	}
	
	public Client(String home, int port) {
		this.home = home;
		this.port = port;
	}

	private String getAddr() {
		return home + ":" + port;
	}

	public void registerCallback(ClientCallBack callback) {
		this.callback = callback;
	}
	
	/**
	 * A failed lookup sets networkFlag false, reports noNetwork and returns null.
	 */
	private InetAddress getInetAddress() {		
		InetAddress ipAddr = InetAddressUtils.getInstance().getInetAddress(home);
		if (ipAddr == null) {
			Log4jLog.e(LONG_TAG, "域名地址无法解析！");
			networkFlag = false;
			callback.noNetwork(getAddr());
		}
		return ipAddr;
	}

	/**
	 * The 1000 ms timeout makes receive return every second, so run can recheck isOpen. An
	 * existing socket is kept.
	 */
	private boolean createUdpChannel() {
		try {
			if (udpSocket == null) {
				udpSocket = new DatagramSocket();
				udpSocket.setSoTimeout(1000);
			} 
			Log4jLog.i(LONG_TAG, "服务器通道连接建立成功！");
			return true;
		} catch (Exception e) {
			Log4jLog.e(LONG_TAG, "本地网络设备运行异常！");
			networkFlag = false;
			callback.noNetwork(getAddr());
			return false;
		}
	}
	

	/**
	 * Clearing isOpen ends each loop at its next check; closing the socket turns a blocked receive
	 * into an IOException, which run handles as a receive error.
	 */
	public void close() {
		this.clearAll();
		try {
			this.isOpen = false;
			if (udpSocket != null) {
				udpSocket.close();
				Log4jLog.i(LONG_TAG, "关闭Client=>close socket:" + home);
			}
			udpSocket = null;
		} catch (Exception e) {
			Log4jLog.e(LONG_TAG, "关闭Client错误", e);
		}
	}

	public void startThreadPool() {
		threadPool = Executors.newFixedThreadPool(20);
		rewireDataThreadPool = Executors.newCachedThreadPool();
	}

	/**
	 * shutdown lets queued parse and resend tasks finish; both pools are then polled every second
	 * until they end.
	 */
	public boolean closeThreadPool() {
		if(threadPool == null || rewireDataThreadPool == null){
			return true;
		}
		
		threadPool.shutdown();
		rewireDataThreadPool.shutdown();
		
		while (threadPool != null && !threadPool.isTerminated()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (rewireDataThreadPool != null && !rewireDataThreadPool.isTerminated()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.threadPool = null;
		this.rewireDataThreadPool = null;
		return true;
	}

	@Override
	public void run() {
		// Set before the loops start, because each of them exits at once while it is false.
		this.isOpen = true;

		if (!this.createUdpChannel()) {
			isOpen = false;
			return;
		}

		this.startThreadPool();
		// One thread for each of the four endless loops.
		ExecutorService workThreadPool = Executors.newFixedThreadPool(4);
		workThreadPool.execute(new SendDataDeal());
		workThreadPool.execute(new OverTimeRunnable());
		workThreadPool.execute(new RepeatDataDeal());
		workThreadPool.execute(new ActiveSessionRunnable());
		// The four loops run on; the pool's threads end once the loops see isOpen cleared.
		workThreadPool.shutdown();

		// A fresh packet replaces this one after each dispatched datagram; after a timeout or
		// error the same packet is reused.
		DatagramPacket inPacket = new DatagramPacket(new byte[DATA_LEN], DATA_LEN);

		while (isOpen) {
			
			int size = 0;
			try {
				if(inPacket == null)
					inPacket = new DatagramPacket(new byte[DATA_LEN], DATA_LEN);
				
				udpSocket.receive(inPacket);
				size = inPacket.getLength();

			} catch (SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				Log4jLog.e(LONG_TAG, "接收数据出现错误！;" + home + ":" + port, e);
				
				// A 10 s window starts at the first error or once the last window has run out.
				// Example: with 1 s sleeps, errors at 0 through 4 s bring the count to 5, and the
				// sixth error at about 5 s finds 5 inside the window, so noNetwork fires and the
				// count restarts.
				if(noNetworkNumTemp == 0 || System.currentTimeMillis() - noNetworkTime > 10000){
					noNetworkTime = System.currentTimeMillis(); 
					noNetworkNumTemp = 0;
				}
				if(noNetworkNumTemp == 5){
					if(System.currentTimeMillis() - noNetworkTime  <= 10000){
//						断网五次，并在10秒内发生，通知前端断网
						Log4jLog.e(LONG_TAG, "连接出现错误！");
						networkFlag = false;
						if(callback!=null){
							callback.noNetwork(getAddr());
						}
					}
					noNetworkNumTemp = 0;
				}
				noNetworkNumTemp++;
				sleep(1000L);
				continue;
			} 
			try {
				// Only datagrams from the resolved remote address and the configured port are
				// processed.
				if (size > 0 && isFromRemote(inPacket)) {
					int length = inPacket.getLength();
					// The bytes are copied so the parser thread owns them once the buffer is used
					// again.
					byte[] bytes = new byte[length];
					System.arraycopy(inPacket.getData(), 0, bytes, 0, length);
					
					//解析耗CPU 分离出去线程池
					threadPool.execute(new ReceiveDataDeal(bytes));
					inPacket = new DatagramPacket(new byte[DATA_LEN], DATA_LEN);
				} 
			} catch (Exception e) {
				Log4jLog.e(LONG_TAG,"提取数据包错误",e);
			} 

			sleep(10);
		}

		// Runs after isOpen is cleared and blocks until the queued parse and resend tasks are
		// done.
		this.closeThreadPool();
		Log4jLog.d(LONG_TAG, home + ":" + port + " Client close");
	}
	private int noNetworkNumTemp;
	private long noNetworkTime;

	private boolean isFromRemote(DatagramPacket packet) {
		InetAddress addr = remoteInetAddr;
		return addr != null && addr.equals(packet.getAddress()) && packet.getPort() == port;
	}
	/**
	 * Synchronized on the Client, so the first address lookup and the socket sends from
	 * SendDataDeal and the parser threads' ACKs happen one at a time.
	 */
	private synchronized void executeSendPacket(byte[] bytes) throws IOException {
		if (remoteInetAddr == null) {
			remoteInetAddr = getInetAddress();
		}
			DatagramPacket outPacket = new DatagramPacket(bytes, bytes.length, remoteInetAddr, port);
			udpSocket.send(outPacket);
	}
	
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Log4jLog.e(LONG_TAG, "休眠InterruptedException：" + ex.getMessage());
		}
	}
	
	
	
	/**
	 * Cid of the last OPEN or ACTIVE reply; the heartbeat runs only while both this and
	 * sessionIdCur are set.
	 */
	protected String sessionCallIdCur = null;
	private String sessionIdCur = null;

	// SSL加密后的密码
	private String ssl_pwd;
	
	/**
	 * Also used by RewireRunnable for resends, so every resend resets sendTime and puts a CALL
	 * back in the timeout map, which restarts its 15 s limit.
	 */
	public void send(SendData data) {
		sendDatas.add(data);
		data.setSendTime(System.currentTimeMillis());
		if (SOTPConstants.CALL.equals(data.getHeadType())) {
			//添加进入超时容器
			sendDatasOverTime.put(CallBackUtilsSotp.getCallBackKey(data), data);
		}
	}

	/**
	 * ACKs were already matched by acceptACK before this runs. With no callback registered, even
	 * OPEN and CLOSE leave the session fields unchanged.
	 */
	private void receiveData(Response res) throws Exception {
		if ("ACK".equals(res.getHeadType())) {
			return;
		}
		if (callback == null) {
			return;
		}
		
	
		if ("OPEN".equals(res.getHeadType())) {
			// A wrong key makes decrypt throw BadPaddingException, which ReceiveDataDeal.run
			// reports as rsaError.
			if(isEncrypt){
				ssl_pwd = new String(rSAEncrypt.decrypt(rSAEncrypt.getPrivateKey(), res.getSd()));
			}
			sessionCallIdCur = res.getParam("Cid");
			this.setSessionIdCur(res.getParam("Sid"));
		} else if ("ACTIVE".equals(res.getHeadType())) {
			sessionCallIdCur = res.getParam("Cid");
			this.setSessionIdCur(res.getParam("Sid"));
			
			// Sid and Cid are stored first and then cleared by either code, and the callback is
			// asked to reopen the session.
			if (res.getCode() == -103 || res.getCode() == -102) {
				sessionCallIdCur = null;
				this.setSessionIdCur(null);
				ssl_pwd = null;
				callback.detectInvaildSessionAndReopen(res, getAddr());
			} 
			
		} else if ("CLOSE".equals(res.getHeadType())) {
			sessionCallIdCur = null;
			this.setSessionIdCur(null);
			ssl_pwd = null;
		} else if ("CALL".equals(res.getHeadType())) {

			// Removing the key stops OverTimeRunnable from reporting the call later; a code of 0
			// goes to receive, and a code of -1 goes to onError.
			String callKey = CallBackUtilsSotp.getCallBackKey(res);
			if (callKey != null) {
				sendDatasOverTime.remove(callKey);
			}
			if (res.getCode() >= 0) {
				callback.receive(res,getAddr());
			} else {
				callback.onError(res,getAddr());
			}
		}
	}

	
	/**
	 * 获取当前会话
	 */
	public String getSessionCallIdCur() {
		return sessionCallIdCur;
	}


	/**
	 * Cleared on send or resolve failures; the next successful send or any received packet sets it
	 * again and calls network once.
	 */
	private boolean networkFlag = true ;
	public class SendDataDeal implements Runnable {

		
		
		@Override
		public void run() {
			long waitSessionTime = 0;
			int ioErrTimes = 0;
			
			while (Client.this.isOpen) {
				try {
					
					// On an empty queue this throws, the outer catch swallows the exception, and
					// the loop sleeps 15 ms.
					SendData senddata = sendDatas.firstElement();
					waitSessionTime = 0;
					// 取得本次的登录id
					if (senddata.getHeadType().equals(SOTPConstants.CALL)) {
						while (getSessionIdCur() == null) {
							if (Client.this.isOpen) {
								if (waitSessionTime < 30) { // 等待30s
									sleep(1000);
									waitSessionTime++;
								} else {
									networkFlag = false;
									callback.noNetwork(getAddr());
									sendDatas.remove(senddata);
									Log4jLog.e(LONG_TAG, "waitting for sessionIdCur timeout, " + "remove a senddata of headtype:" + new String(senddata.getHeadType()));
									break;
								}

							} else{
								break;
							}
						}
						// Still null after a timeout or close; continue skips this packet without
						// the 15 ms sleep.
						if(getSessionIdCur() == null){
							continue;
						}
						senddata.putParam(SOTPConstants.SID, getSessionIdCur());
					}

					// The packet is registered before the send, so it is already tracked by the
					// time its ACK can come back.
					if (senddata.getNack() == SOTPConstants.NACK_RESPONSE) {
						rewireDataManager.addSendData(senddata);
					}

					try {
						byte[] bytes = null;
						if(SOTPConstants.CALL.equals(senddata.getHeadType())){
							Log4jLog.d(LONG_TAG, "发送协议 cid=" + CallBackUtilsSotp.getCallBackKey(senddata) + " : "  + senddata.getParams().get(SOTPConstants.API) );
							if(isEncrypt){
								// Without a key the CALL is dropped; the finally below still runs
								// for it.
								if(ssl_pwd==null){
									Log4jLog.d(LONG_TAG, "ssl_pwd is null, miss a senddata");
									sendDatas.remove(senddata);
									continue;	
								}
								bytes = senddata.toEncryptBytes(ssl_pwd);
							}else{
								bytes = senddata.toBytes();
							}
						}else if(SOTPConstants.ACTIVE.equals(senddata.getHeadType())){
							bytes = senddata.toBytes();
							
						}else{

							bytes = senddata.toBytes();
						}
						executeSendPacket(bytes);
						
						//no net redo
						if (!networkFlag) {
							networkFlag = true;
							callback.network(getAddr());
						}
						// Only the first send starts a RewireRunnable; resends have reSendTimes
						// above 0.
						if(senddata.getNack() == SOTPConstants.NACK_RESPONSE && senddata.getReSendTimes() == 0){
							rewireDataThreadPool.execute(new RewireRunnable(senddata));
						}
						
}catch (UnsupportedEncodingException e) {
						Log4jLog.e( LONG_TAG,	"发送协议UnsupportedEncodingException："  + e.getMessage(), e);
					} catch (IOException e) {
						// Logs the 1st, 51st, 101st and so on of the consecutive failures, while
						// every failure still reaches the callbacks.
						if (ioErrTimes % 50 == 0) {
							Log4jLog.e(
									LONG_TAG,
									"发送协议IOException["
											+ ioErrTimes + " times]：headType="
											+ new String(senddata.getHeadType())
											+ ", " + e.getMessage()
											+ ". " + home + ":" + port);
						}
						ioErrTimes++;

						networkFlag = false;
						callback.sendErrorNetwork(senddata, getAddr());
						callback.noNetwork(getAddr());
					} finally{
						
						// The packet leaves the queue on success and failure alike, so a failed
						// send is never retried from here.
						sendDatas.remove(senddata);
						
					}
					
				}catch(Exception e){
					//队列为空忽略
				}


				sleep(15);
			}
		}
	}

	/**
	 * Waits until sendTime is 3 s old, checking every second whether the client closed or the seq
	 * was ACKed. It then runs four rounds: each round resends through send() if the seq is still
	 * pending, then sleeps 3 s, so resends fall at about 3, 6, 9 and 12 s. After the fourth resend
	 * the seq is dropped from the pending list.
	 */
	private class RewireRunnable implements Runnable{
		private SendData data;
		
		public RewireRunnable(SendData data) {
			this.data = data;
		}
		
		@Override
		public void run() {
			//判断是否超过3秒
			while(System.currentTimeMillis() - data.getSendTime() < 3000 ){
				if(!isOpen){
					return;
				}
				if(!rewireDataManager.getList().containsKey(data.getSeq())){
					return;
				}
				sleep(1000L);
			}
			for(int i = 1 ; i <= 4 ; i++ ){
				if(rewireDataManager.getList().containsKey(data.getSeq())){
					data.setReSendTimes(data.getReSendTimes() + 1);
					send(data);
					sleep(3000L);
				}
				if(data.getReSendTimes() >= 4){
					rewireDataManager.getList().remove(data.getSeq());
				}
			}
		}
	}
	
	/**
	 * 接收协议处理
	 * 
	 */
	public class ReceiveDataDeal implements Runnable {

		private byte[] data;
		public ReceiveDataDeal(byte[] data) {
			this.data = data;
		}
		
		/**
		 * nextIndex is the byte offset of the next line, where each line's length plus 1 counts
		 * its newline. A non-CALL packet comes back unchanged. For a CALL, the Sd block after the
		 * Sd line is AES-decrypted and appended to the original bytes, so getResponse parses the
		 * clear header first and the decrypted lines after it.
		 */
		public byte[] getEncryptData(byte[] data){
			List<byte[]> lineDatas = ByteUtils.split(data,SOTPConstants.ENTER);
			if (lineDatas != null) {
				int nextIndex = 0;
				// 初始化响应对象属性
				for (int lineIndex = 0; lineIndex < lineDatas.size(); lineIndex++) {
					byte[] lineData = lineDatas.get(lineIndex);
					nextIndex += lineData.length + 1;
					// headtype
					if (lineIndex == 0) {
						List<byte[]> topLines = ByteUtils.split(lineData, SOTPConstants.SPACE);
						if(!ByteUtils.startWith(topLines.get(0), SOTPConstants.CALL)){
							return data;
						}
					}else if (ByteUtils.startWith(lineData, SOTPConstants.SD)) {
						// Skips the name plus the two bytes after it (": " in the test's packets)
						// to read the block length.
						Integer sdlen = Integer.valueOf(new String(ArrayUtils.subarray( lineData,	SOTPConstants.SD.length + 2, lineData.length)));
						byte[] value = ArrayUtils.subarray(data, nextIndex,	nextIndex + sdlen);
						return ByteUtils.addBytes(data, AESEncrypt.desEncrypt(value, ssl_pwd));
					}	
				}
				return data;
			} else {
				Log4jLog.e(LONG_TAG, "getEncryptData error, lineDatas is null, data.length=" + data.length);
				return data;
			}
		}
		
		
		protected Response response = null;

		/**
		 * Splits on newlines and picks a handler by line prefix. Sd, Pv and At lines announce a
		 * length, and that many raw bytes follow, which may contain newlines. So nextIndex jumps
		 * over the body, and index skips the split pieces it covers. Example: "Pv:
		 * n;pt=int;pl=2\n42\n" gives pl=2; the piece "42" counts 3 > 2, so one piece is skipped,
		 * and nextIndex moves 3 to the next line.
		 */
		public Response getResponse(byte[] data){

			if(isEncrypt){
				data = getEncryptData(data);
			}
			Response response = new Response();
			
			if (data == null) {
				return response;
			}

			List<byte[]> lineDatas = ByteUtils.split(data,SOTPConstants.ENTER);
			int nextIndex = 0;
			// 初始化响应对象属性
			for (int index = 0; index < lineDatas.size(); index++) {
				byte[] lineData = lineDatas.get(index);
				nextIndex += lineData.length + 1;
				// headtype
				if (index == 0) {
					List<byte[]> topLines = ByteUtils.split(lineData, SOTPConstants.SPACE);
					response.setHeadType(new String(topLines.get(0)));
					// The first line must have a type and a version; the numeric code is optional.
					response.setHeadVersion(new String(topLines.get(1)));
					if (topLines.size() > 2) {
						response.setCode(Integer.valueOf(new String(topLines.get(2))));
					}
				} 
				else if (ByteUtils.startWith(lineData, SOTPConstants.NACK)) {
					String temp = new String(ArrayUtils.subarray(
							lineData, SOTPConstants.NACK.length + 2,
							lineData.length));
					if (temp.length() > 0) {
						response.setNack(Integer.valueOf(temp));	
					}else{
						Log4jLog.e(LONG_TAG, "response.setNack() error, invalid receive data:" + new String(lineData));
					}
				} else if (ByteUtils.startWith(lineData, SOTPConstants.SD)) {
					Integer sdlen = Integer.valueOf(new String(ArrayUtils
							.subarray(lineData,
									SOTPConstants.SD.length + 2,
									lineData.length)));
					byte[] value = ArrayUtils.subarray(data,
							nextIndex, nextIndex + sdlen);
					if (sdlen > 0) {
						int num = 0;
						int length = 0;
						for (int j = index + 1; j < lineDatas.size(); j++) {
							length += lineDatas.get(j).length + 1;
							num++;
							if (length > sdlen) {
								break;
							}
						}
						index += num;
					}
					nextIndex += sdlen + 1;
					response.setSd(value);
				} else if (ByteUtils.startWith(lineData, SOTPConstants.SEQ)) {
					response.setSeq(Integer.valueOf(new String(ArrayUtils
							.subarray(lineData,
									SOTPConstants.SEQ.length + 2,
									lineData.length))));
				} else if (ByteUtils.startWith(lineData, SOTPConstants.PV)) {
					// Pv attributes are split on semicolons: the name follows the 4-byte prefix,
					// the type follows "pt=" and the length follows "pl=".
					List<byte[]> pvlines = ByteUtils.split(lineData,
							SOTPConstants.SEMI_COLON);
					byte[] pvName = null;
					byte[] pt = null;
					int pl = 0;
					for (int j = 0; j < pvlines.size(); j++) {
						byte[] pvdata = pvlines.get(j);
						if (ByteUtils
								.startWith(pvdata, SOTPConstants.PV)) {
							pvName = ArrayUtils.subarray(pvdata, 4,
									pvdata.length);
						} else if (ByteUtils.startWith(pvdata,
								PvParam.PT_FORM)) {
							pt = ArrayUtils.subarray(pvdata, 3,
									pvdata.length);
						} else if (ByteUtils.startWith(pvdata,
								PvParam.PL_FORM)) {
							pl = Integer.valueOf(new String(ArrayUtils
									.subarray(pvdata, 3, pvdata.length)));
						}
					}
					byte[] value = ArrayUtils.subarray(data, nextIndex,
							nextIndex + pl);
					if (pl >= 0) {
						int num = 0;
						int length = 0;
						for (int j = index + 1; j < lineDatas.size(); j++) {
							length += lineDatas.get(j).length + 1;
							num++;
							if (length > pl) {
								break;
							}
						}
						index += num;
					}
					nextIndex += pl + 1;
					// The type picks the conversion, and an unknown type adds no parameter.
					// Strings are decoded as UTF-8; the numeric and boolean conversions read the
					// bytes in the default charset.
					if (Arrays.equals(pt,
							PvParam.TYPE_DOUBLE)) {
						response.addPv(new PvParam(pvName, Double
								.valueOf(new String(value))));
					} else if (Arrays.equals(pt,
							PvParam.TYPE_INT)) {
						response.addPv(new PvParam(pvName, Integer
								.valueOf(new String(value))));
					} else if (Arrays.equals(pt,
							PvParam.TYPE_FLOAT)) {
						response.addPv(new PvParam(pvName, Float
								.valueOf(new String(value))));
					} else if (Arrays.equals(pt,
							PvParam.TYPE_BIGINT)) {
						response.addPv(new PvParam(pvName, Long
								.valueOf(new String(value))));
					} else if (Arrays.equals(pt,
							PvParam.TYPE_STREAM)) {
						response.addPv(new PvParam(pvName, value));
					} else if (Arrays.equals(pt,
							PvParam.TYPE_STRING)) {
						
						String utf8Value = "";
						try {
							utf8Value = new String(value, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						response.addPv(new PvParam(pvName, utf8Value));
					
					} else if (Arrays.equals(pt,
							PvParam.TYPE_BOOLEAN)) {
						
						response.addPv(new PvParam(pvName, Boolean
								.valueOf(new String(value))));
					}
				} else if (ByteUtils.startWith(lineData, SOTPConstants.AT)) {
					List<byte[]> atlines = ByteUtils.split(lineData,
							SOTPConstants.SEMI_COLON);
					String atName = null;
					int at = 0;
					int ai = 0;
					int al = 0;
					for (int j = 0; j < atlines.size(); j++) {
						byte[] atdata = atlines.get(j);
						if (ByteUtils
								.startWith(atdata, SOTPConstants.AT)) {
							atName = new String(Arrays.copyOfRange(atdata, 4,
									atdata.length));
						} else if (ByteUtils.startWith(atdata,
								AtFile.AT_FORM)) {
							at = Integer.valueOf(new String(Arrays
									.copyOfRange(atdata, 3, atdata.length)));
						} else if (ByteUtils.startWith(atdata,
								AtFile.AI_FORM)) {
							ai = Integer.valueOf(new String(Arrays
									.copyOfRange(atdata, 3, atdata.length)));
						} else if (ByteUtils.startWith(atdata,
								AtFile.AL_FORM)) {
							al = Integer.valueOf(new String(Arrays
									.copyOfRange(atdata, 3, atdata.length)));
						}
					}
					byte[] value = ArrayUtils.subarray(data, nextIndex,
							nextIndex + al);
					if (al > 0) {
						int num = 0;
						int length = 0;
						for (int j = index + 1; j < lineDatas.size(); j++) {
							length += lineDatas.get(j).length + 1;
							num++;
							if (length > al) {
								break;
							}
						}
						index += num;
					}
					nextIndex += al + 1;
					response.setFile(new AtFile(atName, at, al, ai, value));
				} else if (ByteUtils.startWith(lineData, SOTPConstants.UA)) {
					List<byte[]> lines = ByteUtils.split(lineData,
							SOTPConstants.SEMI_COLON);
					Ua ua = new Ua();
					ua.setAccount(new String(Arrays.copyOfRange(
							lines.get(0), 4, lines.get(0).length)));

					for (int j = 1; j < lines.size(); j++) {
						if (ByteUtils.startWith(lines.get(j),
								SOTPConstants.PWD)) {
							ua.setPasswd(new String(Arrays.copyOfRange(
									lines.get(j), 4, lines.get(j).length)));
						} else if (ByteUtils.startWith(lines.get(j),
								SOTPConstants.ENC)) {
							ua.setEncode(new String(Arrays.copyOfRange(
									lines.get(j), 4, lines.get(j).length)));
						}
					}
					response.setUa(ua);
				} else {
					// Any other line becomes a parameter only if the COLON split gives exactly two
					// pieces.
					List<byte[]> paramList = ByteUtils.split(lineData, SOTPConstants.COLON);
					if (paramList != null) {
						if (paramList.size() == 2) {
							response.putParam(paramList.get(0), new String(paramList.get(1)));
						}
					}
				}
			}
			
			data = null;
			return response;
		}

		@Override
		public void run() {
	
			// Any received packet from the remote counts as proof that the network works again.
			if (!networkFlag) {
				networkFlag = true;
				callback.network(getAddr());
			}
			// The ACK goes out before the duplicate check, so a repeated packet is ACKed again but
			// not delivered twice.
			response = getResponse(data);
			//远程消息给予响应
			sendAck();
			//去重
			if(repeatDataManager.checkRepeat(response)){
				return;
			}
			// Must run after the duplicate check and before receiveData, so a matched ACK stops
			// the resend of its seq.
			rewireDataManager.acceptACK(response);
			//通知UI 事件
			try {
				receiveData(response);
			} catch (BadPaddingException e) {
				Log4jLog.e(LONG_TAG, "rsa私钥解析出错", e);
				if (callback != null) {
					callback.rsaError(getAddr());
				}
			} catch (Exception e) {
				Log4jLog.e(LONG_TAG, "", e);
			}
		}
		
		/**
		 * 发送ack包，回应收到的协议包
		 */
		private void sendAck() {
			// The ACK copies the seq of the received packet; for "Seq: 9" and "NAck: 1" the reply
			// is "ACK SOTP/2.0\nSeq: 9\n".
			if (response.getNack() == SOTPConstants.NACK_RESPONSE) {
				SendData ackData = new SendData();
				ackData.setHeadType(SOTPConstants.ACK);
				ackData.setSeq(response.getSeq());
				try {
					executeSendPacket(ackData.toBytes());
				} catch (UnsupportedEncodingException e) {
					Log4jLog.e(LONG_TAG, "sendAck发送响应包错误", e);
				} catch (IOException e) {
					Log4jLog.e(LONG_TAG, "sendAck发送响应包错误", e);
				} catch (NotYetConnectedException e) {
					Log4jLog.e(LONG_TAG, "sendAck发送响应包错误", e);
				} catch (Exception e){
					Log4jLog.e(LONG_TAG, "sendAck发送响应包错误", e);
				}
			}
		}
		
	}

	/**
	 * Scans every 3 s, so a CALL sent at 0 s is reported between about 15 and 18 s. Keys are
	 * collected first and removed after the loop. ConcurrentHashMap iteration keeps going when
	 * receiveData removes a key during an overTime callback, because that removal does not take
	 * this monitor.
	 */
	private class OverTimeRunnable implements Runnable{
		private final int OVER_TIMES = 15; 
		@Override
		public void run() {
			
			Vector<String> overList = new Vector<String>(); 
			while(isOpen){
				synchronized (sendDatasOverTime) {
					if(!sendDatasOverTime.isEmpty()){
						overList.clear();
						for (String key : sendDatasOverTime.keySet()) {
							SendData data = sendDatasOverTime.get(key);
							if(data != null && System.currentTimeMillis() - data.getSendTime() >= OVER_TIMES * 1000){
								callback.overTime(data,getAddr());
								//超时移除
								overList.add(key);
							}
						}
						for (String key : overList) {
							sendDatasOverTime.remove(key);
						}
					}
				}
				sleep(3000L);
			}
		}
	}
	
	/**
	 * Every 5 s, removes the entries that are too old to count as duplicates.
	 */
	public class RepeatDataDeal implements Runnable {

		@Override
		public void run() {
			while (Client.this.isOpen) {
				// 清除过期的
				repeatDataManager.clearOverTime();
				sleep(5000);
			}
		}
	}

	/**
	 * 心跳检测
	 * 
	 */
	private class ActiveSessionRunnable implements Runnable {

		@Override
		public void run() {
			long sleepWaitTime  = 500;
			long countTime = 0;
			while (Client.this.isOpen) {
				if (countTime >= 15000L) {
					if (sessionCallIdCur != null && getSessionIdCur() != null) {
						SendData data = new SendData();
						data.setHeadType(SOTPConstants.ACTIVE);
						data.putParam(SOTPConstants.SID, getSessionIdCur());
						data.putParam(SOTPConstants.CID,	sessionCallIdCur);
						send(data);
						countTime = 0;
					}
				}
				sleep(sleepWaitTime);
				countTime +=sleepWaitTime;
			}
		}
	}

	/**
	 * Locks the Client's monitor, the same one used by executeSendPacket and setOpen.
	 */
	public String getSessionIdCur() {
		synchronized (this) {
			return sessionIdCur;
		}
	}

	private void setSessionIdCur(String sessionIdCur) {
		synchronized (this) {
			this.sessionIdCur = sessionIdCur;
		}
	}
}
