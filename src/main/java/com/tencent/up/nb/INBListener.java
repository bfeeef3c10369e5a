package com.tencent.up.nb;

/**
 * Host hooks, held statically through NBLoader.setINBListener.
 */
public interface INBListener {
	/**
	 * Hybrid扩展接口 本地调用另外接口 带上参数
	 * @param parameters
	 */
	public void callNativeAction(String parameters);

	/**
	 * 上报日志
	 * @param subType
	 * @param datas
	 */
	public void reportEventLog(String subType,String datas);
}
