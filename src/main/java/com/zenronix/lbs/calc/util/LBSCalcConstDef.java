/*
 * Holds the string codes for the calculation service: events, measure domains, reference object
 * kinds, refresh modes, processing steps, billing-cycle labels, abnormal result types, settlement
 * states, recalc flags and parameter sources, plus two lookup maps. All values are strings, so
 * callers compare them with equals; for example CALC_NORMAL "0" is compared with the [ABN_TYPE]
 * parameter. Several groups reuse the same digits such as "0" and "1", so a code only has meaning
 * next to the field it was read from. Both maps are public HashMaps filled in static blocks when
 * the class loads.
 */
package com.zenronix.lbs.calc.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 所有的常量定义存放在此
 * 
 *
 */
public class LBSCalcConstDef {

	// ------------------------------泛计算相关-------------------------------------

	// --------------------------------事件相关--------------------------------------

	/**
	 * 消息中的H[标准化H化]字段，订单重算的TAG
	 */
	public static final String ITV_CALC_TAG = "meta.orderTopicTag"; // OR
																	// H[TAG][String]

	/**
	 * TAG==1 表示为ITV重算订单，否则为非ITV重算订单
	 */
	public static final String IS_ITV_CALC_TAG = "1";

	/**
	 * 基销
	 */
	public static final String BASIC_OFFER = "BASIC_OFFER";

	/**
	 * 优惠
	 */
	public static final String DISCOUNT_OFFER = "DISCOUNT_OFFER";

	// --------------------------------度量相关-----------------------------------------

	/**
	 * 度量范畴类型：01:时长
	 */
	public static final String MEASURE_DOMAIN_TYPE_DURATION = "01";

	/**
	 * 度量范畴类型：02:流量
	 */
	public static final String MEASURE_DOMAIN_TYPE_FLUX = "02";

	/**
	 * 度量范畴类型：03:次数
	 */
	public static final String MEASURE_DOMAIN_TYPE_COUNTS = "03";

	/**
	 * 度量范畴类型：04:上行流量
	 */
	public static final String MEASURE_DOMAIN_TYPE_UP_FLUX = "04";

	/**
	 * 度量范畴类型：05:下行流量
	 */
	public static final String MEASURE_DOMAIN_TYPE_DW_FLUX = "05";

	/**
	 * 度量范畴类型：07:钱
	 */
	public static final String MEASURE_DOMAIN_TYPE_MONEY = "07";

	/**
	 * 度量范畴类型：10:半月 IntervalTypeCode.Cycle.HalfMonth,
	 */
	public static final String MEASURE_DOMAIN_TYPE_HALF_MONTH = "10";

	/**
	 * 度量范畴类型：11:天 IntervalTypeCode.Cycle.DAY
	 */
	public static final String MEASURE_DOMAIN_TYPE_DAY = "11";

	/**
	 * 度量范畴类型：12:月 IntervalTypeCode.Cycle.MONTH,
	 */
	public static final String MEASURE_DOMAIN_TYPE_MONTH = "12";

	/**
	 * 简单引用对象：0
	 */
	public static final String SIMPLE_REFERENCE_OBJECT = "0";

	/**
	 * 内存型引用对象：1
	 */
	public static final String MEMORY_REFERENCE_OBJECT = "1";

	/**
	 * 数据库引用对象：2
	 */
	public static final String DATABASE_REFERENCE_OBJECT = "2";

	/**
	 * 不刷新：0
	 */
	public static final String NO_REFRESH = "0";

	/**
	 * 刷新：1
	 */
	public static final String REFRESH = "1";

	/**
	 * 引用对象取值类型
	 */

	public static final Map<String, String> OBJECT_TYPE = new HashMap<String, String>();

	static {
		// Maps a reference-object value-type code to the bracketed parameter key that an entity
		// stores the value under; for example type "2" gives "[CHANNEL_ID]".
		OBJECT_TYPE.put("1", "[EMPEE_ID]");
		OBJECT_TYPE.put("2", "[CHANNEL_ID]");
		OBJECT_TYPE.put("3", "[PARTY_ID]");
		OBJECT_TYPE.put("4", "[RW_CHANNEL_ID]");
	}

	/**
	 * 累计访问事件类型--状态为48A
	 */
	public static final String SUM_EVENT_TYPE_48A = "48A";

	/**
	 * 累计访问事件类型--状态为48B
	 */
	public static final String SUM_EVENT_TYPE_48B = "48B";

	/**
	 * 累计访问事件类型--状态为48C
	 */
	public static final String SUM_EVENT_TYPE_48C = "48C";

	// --------------------------------处理步骤--------------------------------------
	/**
	 * FMT处理步骤
	 */
	public static final String STEP_FMT = "FMT";
	
	/**
	 * CALC处理步骤
	 */
	public static final String STEP_CALC = "CALC";
	
	/**
	 * SETTLE处理步骤
	 */
	public static final String STEP_SETTLE = "SETTLE";

	/**
	 * 表示正常计算
	 */
	public static final String CALC_NORMAL = "0";

	/**
	 * curent 当前周期
	 */
	public static final String CUR_BILLING_CYCLE_ID = "CUR";

	/**
	 * bak   备份周期
	 */
	public static final String BAK_BILLING_CYCLE_ID = "BAK";
	
	// --------------------------------abn type--------------------------------------

	// abn_type的值定义如下：

	/**
	 * 系统异常
	 */
	public static final String ABN_TYPE_SYS_ERR = "-1";
	/**
	 * 预处理异常
	 */
	public static final String ABN_TYPE_9 = "9";
	/**
	 * 事件匹配失败
	 */
	public static final String ABN_TYPE_10 = "10";	
	/**
	 * 采集对应数据结构未配置
	 */
	public static final String ABN_TYPE_11 = "11";
	/**
	 * 数据结构与采集字段数量不一致
	 */
	public static final String ABN_TYPE_12 = "12";
	/**
	 * 订单已经计算但重算标识非重算
	 */
	public static final String ABN_TYPE_13 = "13";
	/**
	 * 重算标识不存在
	 */
	public static final String ABN_TYPE_14 = "14";
	/**
	 * 根据套餐没有找到对应的定价计划
	 */
	public static final String ABN_TYPE_15 = "15";
	/**
	 * 定价计划非有效状态
	 */
	public static final String ABN_TYPE_16 = "16";
	/**
	 * 套餐匹配异常
	 */
	public static final String ABN_TYPE_20 = "20";
	/**
	 * 策略查询失败
	 */
	public static final String ABN_TYPE_21 = "21";
	/**
	 * 段落查询失败
	 */
	public static final String ABN_TYPE_22 = "22";
	/**
	 * 段落匹配失败
	 */
	public static final String ABN_TYPE_23 = "23";
	/**
	 * 公式计算失败
	 */
	public static final String ABN_TYPE_24 = "24";
	/**
	 * 定价失败
	 */
	public static final String ABN_TYPE_25 = "25";
	/**
	 * 结算失败
	 */
	public static final String ABN_TYPE_30 = "30";
	/**
	 * 数据结算条件匹配错误
	 */
	public static final String ABN_TYPE_31 = "31";
	
	/**
	 * Keyed by the same strings as the ABN_TYPE_* constants, so ABN_TYPE_25 "25" finds its
	 * pricing-failure text; a code that is not listed returns null from get.
	 */
	public static final Map<String,String> ABN_TYPE_DESC = new HashMap<String, String>();
	
	static {
		// The keys must stay identical to the constant values, because a lookup with
		// ABN_TYPE_SYS_ERR only matches "-1".
		ABN_TYPE_DESC.put("-1", "系统异常");
		ABN_TYPE_DESC.put("9", "预处理异常");
		ABN_TYPE_DESC.put("10", "事件匹配失败");
		ABN_TYPE_DESC.put("11", "采集对应数据结构未配置");
		ABN_TYPE_DESC.put("12", "数据结构与采集字段数量不一致");
		ABN_TYPE_DESC.put("13", "订单已经计算但重算标识非重算");
		ABN_TYPE_DESC.put("14", "重算标识不存在");
		ABN_TYPE_DESC.put("15", "根据套餐没有找到对应的定价计划");
		ABN_TYPE_DESC.put("16", "定价计划非有效状态");
		ABN_TYPE_DESC.put("20", "套餐匹配异常");
		ABN_TYPE_DESC.put("21", "策略查询失败");
		ABN_TYPE_DESC.put("22", "段落查询失败");
		ABN_TYPE_DESC.put("23", "段落匹配失败");
		ABN_TYPE_DESC.put("24", "公式计算失败");
		ABN_TYPE_DESC.put("25", "定价失败");
		ABN_TYPE_DESC.put("30", "查找结算失败");
		ABN_TYPE_DESC.put("31", "结算条件匹配");
	}

	// ------------------------------结算相关-------------------------------------

	/**
	 * 0 ‐未结算，1 ‐结算成功， 2 ‐结算失败
	 */
	public static final String SETTLE_NO = "0";// 未结算

	/**
	 * 0 ‐未结算，1 ‐结算成功， 2 ‐结算失败
	 */
	public static final String SETTLE_SUCCESS = "1";// 结算成功

	/**
	 * 0 ‐未结算，1 ‐结算成功， 2 ‐结算失败
	 */
	public static final String SETTLE_FAIL = "2";// 结算失败

	// ------------------------------结算相关-------------------------------------

	/**
	 * 临时tag
	 */

	public static final String REFERENCE_OBJECT_TMP_VALUE = "_VAL_TMP";

	/**
	 * 引用对象标识：0-不刷新;1-复制;2-同步
	 */
	public static final String REFRESH_NO = "0";// 不刷新

	/**
	 * This has the same value as REFRESH; REFRESH_NO, REFRESH_COPY and REFRESH_ING form the
	 * three-state reference flag, while NO_REFRESH and REFRESH form the two-state one.
	 */
	public static final String REFRESH_COPY = "1";// 复制

	/**
	 * The third state, "2", means synchronise.
	 */
	public static final String REFRESH_ING = "2";// 同步

	/**
	 * '1'-待重算，'0'-非重算'
	 */
	public static final String RECALC_YES = "1";// 1-待重算
	
	/**
	 * RECALC_YES and RECALC_NO are the two values of the order recalc flag.
	 */
	public static final String RECALC_NO = "0";// '0'-非重算'

	/**
	 * 参数编码数值来源：1：数据库配置; 2：Reids缓存
	 */
	public static final String DATA_GET_DB = "1"; // 1：数据库配置

	/**
	 * The parameter-source code "2" means the value is read from the Redis cache, and "1" means
	 * from database configuration.
	 */
	public static final String DATA_GET_REDIS = "2"; // 2：Reids缓存

}
