/*
 * Adds no members; it exists only under the wxapi subpackage name.
 */
package com.pelvotra.supergoal.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity
{
	/**
	 * 微信回调入口，回调结果交由 WXCallbackActivity 处理
	 */
}
