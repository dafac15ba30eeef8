/*
 * Callback contract through which the client reports lost or changed network state, failed sends,
 * timeouts, received responses, request errors, invalid sessions and RSA errors. Each method takes
 * the affected SendData or Response where one exists, plus a message string.
 */
package net.galvelix.sotp.api;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * 处理请求和响应数据.
 *
 */
public interface ClientCallBack {
	// 网络断开
	public void noNetwork(String msg);
	
	// 发送失败了
	public void sendErrorNetwork(SendData sendData, String error);
	
	// 网络状态
	public void network(String msg);
	
	// 接收到响应
	public void receive(Response res, String err);
	
	// 请求失败
	public void onError(Response res, String errMsg);
	
	// 探测到无效的会话
	public void detectInvaildSessionAndReopen(Response res, String errMsg);
	
	// 请求超时
	public void overTime(SendData sendData, String msg);

    public void rsaError(String error);
	
}
