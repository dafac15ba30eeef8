/*
 * Runs a UDP client for SOTP frames to one server given as host:port. run() connects a
 * non-blocking channel and starts loops that write the send queue, expire unanswered CALL requests
 * and purge dedupe data. It then polls the channel and hands each datagram to a pooled
 * ReceiveDataDeal, which acks it when asked, drops duplicates and passes it to the ClientCallBack.
 * Outgoing frames that need an ACK are tracked in rewireDataManager and resent by a RewireRunnable
 * until the ACK clears them. Every loop stops once isOpen is cleared, by close() or
 * setOpen(false).
 */
package net.galvelix.sotp.api;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.EntityUtils;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.utils.CallBackUtilsSotp;
import net.galvelix.utils.Log;

public class Client implements Runnable {
	private volatile boolean isOpen;
	
	private ExecutorService threadPool;
	
	private ExecutorService rewireDataThreadPool;
	
	private DatagramChannel channel;
	
	/**
	 * 65507 is the largest UDP payload over IPv4 (65535 minus the 20-byte IP header and the 8-byte
	 * UDP header); a longer datagram would be cut to the buffer's size by the read.
	 */
	private int size = 65507;
	private ByteBuffer  buffer;
	
	private RepeatDataManager repeatDataManager = new RepeatDataManager();
	private RewireDataManager rewireDataManager = new RewireDataManager();
	
	/**
	 * Outgoing queue: send() appends and SendDataDeal writes from the head, so frames go out in
	 * call order; Vector's synchronized methods let caller threads, resend tasks and the sender
	 * share it.
	 */
	private Vector<SendData> sendDatas = new Vector<SendData>();
	
	/**
	 * CALL requests still waiting for a reply, keyed by CallBackUtilsSotp.getCallBackKey; a reply
	 * with the same key removes the entry, otherwise OverTimeRunnable reports it as timed out.
	 */
	private ConcurrentHashMap<String,SendData> sendDatasOverTime = new ConcurrentHashMap<String,SendData>();

	private ClientCallBack callback;
	
	private String addr;

	private boolean networkFlag = true;
	
	/**
	 * 没有网络的次数
	 */
	private int  noNetworkNumTemp;
	
	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		// Only takes effect if called before run(), which allocates the receive buffer from this
		// value.
		this.size = size;
	}
	/**
	 * @return the networkFlag
	 */
	public boolean isNetworkFlag() {
		return networkFlag;
	}
	/**
	 * @param networkFlag the networkFlag to set
	 */
	public void setNetworkFlag(boolean networkFlag) {
		this.networkFlag = networkFlag;
	}
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	
	/**
	 * 清理内存缓存
	 */
	public void clearAll(){
		repeatDataManager.clear();
		rewireDataManager.clear();
	}
	
	public Client(String addr) {
		this.addr = addr;
		this.isOpen = true;
	}
	
	/**
	 * 设置回调
	 * @param callback	回调
	 */
	public void registerCallback(ClientCallBack callback) {
		// Register before run(): the connect failure, receive, send-error and timeout paths call
		// the callback without checking for null.
		this.callback = callback;
	}

	/**
	 * 创建套接字
	 * @param addr 如：127.0.0.1：123,域名:端口代表服务器地址
	 */
	private DatagramChannel createDatagramChannel(String addr) {
		try {
			// Expects host:port; a missing or non-numeric port throws here and is handled like a
			// failed connect.
			String[] strs = addr.split(":");
			String ip = strs[0];
			int port = Integer.valueOf(strs[1]);
			DatagramChannel channel = DatagramChannel.open();
			channel.configureBlocking(false);
			
			Log.debug(Log.API_INFO, "开始连接服务器:" + ip + ":" + port);
			// Connecting a DatagramChannel sends nothing; it fixes the peer so read and write can
			// be used and datagrams from other addresses are dropped.
			channel.connect(new InetSocketAddress(ip, port));
			Log.debug(Log.API_INFO, "连接服务器成功！");
			return channel;
		} catch (Exception e) {
			Log.err("连接服务器失败！");
			// run() sees the null channel and returns before starting any pool, and isOpen() then
			// reports the failure.
			this.isOpen = false;
			this.callback.noNetwork();
		}
		return null;
	}

	public void close() {
		this.clearAll();
		try {
			// Clearing the flag ends the receive loop and every worker loop at its next check;
			// run() then waits for the pools in closeThreadPool.
			this.isOpen = false;
			this.channel.close();
		} catch (Exception e) {
			Log.err(e.getMessage());
		}
	}
	
	/**
	 * 初始化线程池
	 */
	public void startThreadPool() {
		this.threadPool = Executors.newCachedThreadPool();
		this.rewireDataThreadPool  = Executors.newCachedThreadPool();
	}
	
	/**
	 * 关闭线程池
	 */
	public boolean closeThreadPool() {
		// shutdown lets queued receive and resend tasks finish; a resend task can run about 15
		// seconds, so this can block that long, checking once a second.
		this.threadPool.shutdown();
		this.rewireDataThreadPool.shutdown();
		while(!this.threadPool.isTerminated()){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		while(!this.rewireDataThreadPool.isTerminated()){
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
	
	private long noNetworkTime;
	@Override
	public void run() {
		// Allocated here, so setSize must come before run().
		this.buffer =  ByteBuffer.allocate(this.size);
		this.channel = createDatagramChannel(addr);
		if (this.channel == null) {
			return;
		}
		startThreadPool();
		ExecutorService workThreadPool = Executors.newFixedThreadPool(3);
		//发送数据线程
		workThreadPool.execute(new SendDataDeal());
		//清理超时的发送，超过25秒当前请求超时
		workThreadPool.execute(new OverTimeRunnable());
		//清理过期的去重数据
		workThreadPool.execute(new RepeatDataDeal());
		// The three loops run on; the pool's threads end once the loops see isOpen cleared.
		workThreadPool.shutdown();
		while(isOpen){
			int size = 0;
			try {
				// The channel is non-blocking, so read returns 0 at once when no datagram is
				// waiting; the 5 ms sleep below keeps this poll from spinning.
				size = channel.read(buffer);
			} catch (IOException e1) {
				Log.err("接收数据出现错误！");
				// Counts read errors; successful reads do not reset it. The first error stamps the
				// time, and an error more than 10 s after the stamp starts the count and stamp
				// anew. When the count reaches 5 (the sixth error), noNetwork fires only if the
				// stamp is at most 10 s old, and then the count restarts.
				if(noNetworkNumTemp==0 || System.currentTimeMillis()-this.noNetworkTime > 10000){
					noNetworkTime= System.currentTimeMillis();
					noNetworkNumTemp=0;
				}
				if(noNetworkNumTemp==5){
					//10秒内出错达到次数才认为没网
					if(System.currentTimeMillis()-this.noNetworkTime <= 10000){
						Log.err("连接出现错误！");
						callback.noNetwork();
					}
					noNetworkNumTemp=0;
				}
				noNetworkNumTemp++;
				sleep(1000);
				continue;
			} 
			if(size>0){
				buffer.flip();
				// The datagram is copied out because the buffer is cleared and reused by the next
				// read while the task may still be running.
				byte[]  bytes=new byte[buffer.remaining()];
				buffer.get(bytes,0,bytes.length);
				threadPool.execute(new ReceiveDataDeal(bytes));
				buffer.clear();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		closeThreadPool();
		Log.debug(Log.API_INFO, addr+" Client close");
	}
	
	private void sleep(long wait){
		try {
			Thread.sleep(wait);
		} catch (InterruptedException ex) {
			Log.err(ex.getMessage());
		}
	}
	
	/**
	 * 发送数据
	 * @param data
	 */
	public void send(SendData data) {
		sendDatas.add(data);
		// The fresh send time restarts the 25 s timeout, including when RewireRunnable resends the
		// same frame through here.
		data.setSendTime(System.currentTimeMillis());
		if(SOTPConstants.CALL.equals(data.getHeadType())){
			sendDatasOverTime.put(CallBackUtilsSotp.getCallBackKey(data), data);
		}
	}
	
	/**
	 * 接收到数据
	 * @param res 数据
	 */
	private void receiveData(Response res) {
		// ACK frames are handled only by rewireDataManager.acceptACK, which ReceiveDataDeal calls
		// before this.
		if(SOTPConstants.ACK.equals(res.getHeadType())){
			return ;
		}
		if (callback == null) {
			return;
		}
		if(SOTPConstants.OPEN.equals(res.getHeadType())){
			callback.openSession(res);
		}else if(SOTPConstants.ACTIVE.equals(res.getHeadType())){
			callback.activeSession(res);
		} else if(SOTPConstants.CLOSE.equals(res.getHeadType())){
			callback.closeSession(res);
		}else if(SOTPConstants.CALL.equals(res.getHeadType())) {
			if(sendDatasOverTime.containsKey(CallBackUtilsSotp.getCallBackKey(res))){
				sendDatasOverTime.remove(CallBackUtilsSotp.getCallBackKey(res));
			}
			// Codes of -100 and above count as results and lower ones as errors: -100 goes to
			// receive, -101 to onError.
			if (res.getCode() >= -100) {
				callback.receive(res);
			} else {
				callback.onError(res);
			}
		}
	}

	/**
	 * Every 5 s asks repeatDataManager to drop expired dedupe entries.
	 */
	public class RepeatDataDeal implements Runnable{

		@Override
		public void run() {
			while (isOpen){
				repeatDataManager.clearOverTime();
				sleep(5000);
			}
		}
	}
	
	public class SendDataDeal implements Runnable{

		@Override
		public void run() {
			//发送数据
			while(isOpen){
				try {
					// firstElement throws NoSuchElementException on an empty queue; the outer
					// catch turns that into a 15 ms idle wait.
					SendData senddata = sendDatas.firstElement();
					// Registered before writing, so the entry already exists if the peer's ACK
					// comes back before this thread goes on.
					if (senddata.getNack() == SOTPConstants.NACK_RESPONSE) {
						rewireDataManager.addSendData(senddata);
					}
					try {
						channel.write(ByteBuffer.wrap(senddata.toBytes()));
						Log.debug(Log.API_INFO_DETAIL,senddata.toString());
						if (senddata.getParams().get(SOTPConstants.API) != null) {
							Log.debug(Log.API_INFO, "发送协议"+senddata.getParams().get(SOTPConstants.SIGN)+"："+senddata.getParams().get(SOTPConstants.API));
						}
					} catch (UnsupportedEncodingException e) {
						Log.err(e.getMessage());
					} catch (IOException e) {
						Log.err(e.getMessage());
						Client.this.callback.sendErrorNetwork(senddata);
						sleep(5000);
						// continue still runs the finally block, so the failed frame leaves the
						// queue and, if it needs an ACK, gets its resend task, which retries it.
						continue;
					} finally{
						sendDatas.remove(senddata);
						// Only the first send starts a RewireRunnable; resends come back with
						// reSendTimes above 0, so one task per frame drives all its retries.
						if (senddata.getNack() == SOTPConstants.NACK_RESPONSE
								&& senddata.getReSendTimes() == 0) {
							//放到重发线程池
							Client.this.rewireDataThreadPool.execute(new RewireRunnable(senddata));
						}
					}
				} catch (NoSuchElementException e) {
				}
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
	
	/**
	 * 处理接收到的数据
	 */
	public class ReceiveDataDeal implements Runnable{
		protected Response response = null;
		private byte[]  data;
		
		public ReceiveDataDeal(byte[]  data){
			this.data=data;
			Log.debug(Log.API_INFO_DETAIL, new String(data));
		}
		
		@Override
		public void run() {
			// Called for every datagram, so any incoming traffic tells the callback the network is
			// back.
			callback.network();
			long startTime=System.currentTimeMillis();
			//获取响应数据
			response = EntityUtils.getResponse(data);
			//响应确认协议
			sendAck();
			// The ACK goes out before the duplicate check, so a frame the peer resent because our
			// ACK was lost is acked again but not handed on twice.
			if (repeatDataManager.checkRepeat(response)) {
				return;
			}
			//接受ack
			rewireDataManager.acceptACK(response);
			//接受数据
			receiveData(response);
			Log.debug(Log.API_TIME_DEBUG, "接收处理协议的时间："+(System.currentTimeMillis()-startTime)+response.getParams());
		}
		
		private void sendAck() {
			if (response.getNack() == SOTPConstants.NACK_RESPONSE) {
				// The ACK carries only the received seq and is written straight to the channel,
				// not queued, so pending sends do not delay it.
				SendData ackData = new SendData();
				ackData.setHeadType(SOTPConstants.ACK);
				ackData.setSeq(response.getSeq());
				try {
					channel.write(ByteBuffer.wrap(ackData.toBytes()));
				} catch (UnsupportedEncodingException e) {
					Log.err(e.getMessage());
				} catch (IOException e) {
					Log.err(e.getMessage());
				}
			}
			
		}
		
	}
	
	/**
	 * 超时引擎
	 *
	 */
	private class OverTimeRunnable implements Runnable{
		/**
		 * 超过多少秒认为发送失败，这里是25秒
		 */
		private final int OVER_TIMES = 25 ; 

		@Override
		public void run() {
			List<String> overList;
			// A request sent at t=0 is reported at the first 5-second check at or after 25 s, so
			// between 25 and 30 s after its latest send.
			while(isOpen) {
				// The lock is held for the scan, but send and receiveData do not take it;
				// ConcurrentHashMap's weakly consistent iteration lets their puts and removes
				// proceed during the loop.
				synchronized(sendDatasOverTime) {
					if (!sendDatasOverTime.isEmpty()) {
						overList = new ArrayList<String>();
						//查找到超过OVERTIME的re数据
						for (String key : sendDatasOverTime.keySet()) {
							SendData data = sendDatasOverTime.get(key);
							// Measured from the latest send, so resends push the timeout back. A
							// reply may have removed the key since the iterator read it.
							if (data != null &&
									System.currentTimeMillis()
										- data
												.getSendTime() >= (OVER_TIMES * 1000)) {
								callback.overTime(data);
								overList.add(key);
							}
						}
						//删除re数据
						for (String key : overList) {
							sendDatasOverTime.remove(key);
						}
					}
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 协议重发线程
	 */
	private class RewireRunnable implements Runnable{
		
		private SendData data;
		
		public RewireRunnable(SendData data) {
			this.data = data;
		}
		
		@Override
		public void run() {
			/** 限制是否重发，请求之后3秒没响应才发送类下面的重发 **/
			while(true){
				//判断ACK是否来过了，来过了则线程退出
				if(System.currentTimeMillis() - data.getSendTime() < 3000) {
					// Polls every 100 ms for up to 3 s after the send; if the seq leaves the
					// rewire list in that time, no resend happens.
					if (!rewireDataManager.getList().containsKey(data.getSeq())) {
						return;
					}
					sleep(100);
					continue;
				} else {
					break;
				}
			}
			//重发发送4次3秒一次，还没回复的话，则放弃发送
			for (int i = 1; i <= 4; i++) {
				// Each pass resends only while the seq is still listed; send re-queues the same
				// object. Sent at t=0, resends go out at about 3, 6, 9 and 12 s.
				if (rewireDataManager.getList().containsKey(data.getSeq()) ) {
					data.setReSendTimes(data.getReSendTimes()+1);
					send(data);
					//发送之后睡3秒
					sleep(3000);
				}
				// After the fourth resend and its 3 s wait (about 15 s in) the entry is dropped
				// and the frame abandoned; if the seq left earlier, the remaining passes skip
				// without sleeping.
				if (data.getReSendTimes()>=4) {
					rewireDataManager.getList().remove(data.getSeq());
				}
			}
		}
		
	}
}
