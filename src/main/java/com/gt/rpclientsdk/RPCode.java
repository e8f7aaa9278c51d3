package com.gt.rpclientsdk;

/**
 * RP client SDK 的错误码
 */
public class RPCode {
	/** 成功的状态，增加灵活性，默认值为0 */
	public static int SUCC = 0;
	
	/** 服务器错误码转换时加上的数值 */
	private static int SERVER_CODE_BASE = 10000;
	/** 未知错误，默认为20001 */
	public static final int RP_UNKNOWN_ERROR = 20001;
	/** 服务器错误码加10000 */
	public static int convertServerCode(int serverErrorCode) {
		// Server codes are moved up by 10000, so server code 1 becomes 10001 and 0 becomes 10000.
		// A server code of 10000 or more lands on the SDK's own 20000+ codes: server 10101 returns
		// 20101, the same value as CLI_REG_BAD_REGREQ. Negative server codes fall below 10000, so
		// -1 gives 9999. No range check is made, so any input above Integer.MAX_VALUE - 10000
		// wraps to a negative result. SUCC and SERVER_CODE_BASE are not final and can be changed
		// at run time.
		return SERVER_CODE_BASE + serverErrorCode;
	}


	// #20100~20199 注册错误
	// #20200~20299 认证错误
	// #20300~20399 注销错误

	
	/** unknown register错误 */
	public static final int RP_REG_UNKNOWN	= 20100;
	/** 注册阶段参数错误 */
	public static final int CLI_REG_BAD_REGREQ =			20101;
	/** 注册阶段URL校验错误 */
	public static final int CLI_REG_UNTRUSTED_FACETID =		20102;
	/** 注册阶段应用校验错误 */
	public static final int CLI_REG_CONFORMACE_CHECK =		20103;
	/** 注册阶段设备不匹配错误 */
	public static final int CLI_REG_NO_AUTHENTICATOR =		20104;
	/** 注册阶段ASM返回错误 */
	public static final int CLI_REG_ASM_ERROR =				20105;

	/** AUT注册阶段错误 */
	public static final int AUT_REG_EXCEPTION	= 20106;
	/** AUT注册阶段ATTESTATIONTYPE错误 */
	public static final int AUT_REG_ATTESTATION_TYPE =		20107;
	/** AUT注册阶段生成密钥对错误 */
	public static final int AUT_REG_GEN_KEYPAIR =			20108;
	/** AUT注册阶段生成签名错误 */
	public static final int AUT_REG_GEN_SIGNATURE =			20109;

	/**********************************************************************/
	
	/** unknown authenticate错误 */
	public static final int RP_AUTH_UNKNOWN	= 20200;
	/** 请求验证参数错误 */
	public static final int CLI_AUTH_BAD_AUTHREQ =			20201;
	/** 验证阶段URL校验错误 */
	public static final int CLI_AUTH_UNTRUSTED_FACETID =	20202;
	/** 验证阶段应用校验错误 */
	public static final int CLI_AUTH_CONFORMACE_CHECK =		20203;
	/** 验证阶段设备不匹配错误 */
	public static final int CLI_AUTH_NO_AUTHENTICATOR =		20204;
	/** 验证阶段没有合适的认证器 */
	public static final int CLI_AUTH_NO_SUITABLE_AUTHENTICATOR =	20205;
	/** 验证阶段ASM返回错误 */
	public static final int CLI_AUTH_ASM_ERROR =			20206;
	/** 验证阶段ASM返回报文为null */
	public static final int CLI_AUTH_ASM_RESPONSE_NULL =	20207;

	/** 用户取消交易确认 */
	public static final int TCD_USER_CANCELED =   20208;
	/** AUT验证阶段错误 */
	public static final int AUT_AUTH_EXCEPTION = 20209;
	/** 提供null的KeyHandle参数 */
	public static final int AUT_AUTH_NULL_KEYHANDLE = 20210;
	/** 生物信息匹配验证后，没有找到匹配的KeyHandle */
	public static final int AUT_AUTH_NO_MATCHED_KEYHANDLE = 20211;
	/** 生成签名失败 */
	public static final int AUT_AUTH_GEN_SIGNATURE =   20212;

	/**********************************************************************/
	
	/** unknown deregister */
	public static final int RP_DEREG_UNKNOWN = 20300;
	/** 请求注销参数错误 */
	public static final int CLI_DEREG_BAD_DEREGREQ =		20301;
	/** 注销UAF版本错误 */
	public static final int CLI_DEREG_BAD_VERSION =			20302;
	/** 注销阶段应用校验错误 */
	public static final int CLI_DEREG_CONFORMACE_CHECK =	20303;
	/** 注销阶段设备不匹配错误 */
	public static final int CLI_DEREG_NO_AUTHENTICATOR =	20304;
	/** 注销阶段ASM返回错误 */
	public static final int CLI_DEREG_ASM_ERROR =			20305;

	/** AUT注销阶段错误 */
	public static final int AUT_DEREG_EXCEPTION = 20306;
	/** KeyHandle为null */
	public static final int AUT_DEREG_NULL_KEYHANDLE = 20307;
	/** 解开KeyHandle失败 */
	public static final int AUT_DEREG_KEYHANDLE_UNWRAP = 20308;
	/** 删除密钥失败 */
	public static final int AUT_DEREG_DELETE_KEYPAIR = 20309;

	/*************************** ASM Errors *********************************/
	/** Asm异常抛出，准备注册 */
	public static final int ASM_REG_EXCEPTION = 20616;
	/** Asm异常抛出，准备验证 */
	public static final int ASM_AUTH_EXCEPTION = 20617;
	/** Asm异常抛出，准备注销 */
	public static final int ASM_DEREG_EXCEPTION = 20618;
	
	
	/*************************** 客户端错误 *********************************/
	/** AUTHENTICATOR_INFO 返回结果JSON解析错误 */
	public static final int AUT_INFO_EXCEPTION = 20615;
	/** 返回结果为null */
	public static final int CLI_CHK_NULL_MESSSAGE = 	20606;
	/** 消息解析失败 */
	public static final int CLI_CHK_PARSE_FAIL =		20607;
	/** UAFRequest数组长度不合法（不等于1，-1也算），UAFRequest数组中出现op不合法的情况，UAFRequest数组op不一致 */
	public static final int CLI_CHK_BAD_HEADER =		20608;
	/** 注册请求不合法 */
	public static final int CLI_CHK_BAD_REGREQ =		20609;
	/** 获取授权请求失败 */
	public static final int CLI_CHK_BAD_AUTHREQ =		20610;
	/** 操作类型不合法 */
	public static final int CLI_CHK_BAD_OPTYPE =		20611;
	/** 没有认证器 */
	public static final int CLI_CHK_NO_AUTHENTICATOR =	20612;
	/** ASM不支持 */
	public static final int CLI_CHK_NO_SUITABLE_AUTHENTICATOR =	20613;
	/** Json序列化失败 */
	public static final int CLI_CHK_EXCEPTION =			20614;
	
	
	/** UAF client解析服务器返回信息出错 */
	public static final int CLI_DIS_UNKNOWN = 			20602;
	/** UAF client解析服务器返回信息没找到认证器 */
	public static final int CLI_DIS_NO_AUTHENTICATOR =	20605;
	/** UAF client解析服务器返回信息，返回信息为null */
	public static final int CLI_DIS_RESP_NULL =			20604;
	/** UAF client解析服务器返回信息，ASM返回错误 */
	public static final int CLI_DIS_ASM_ERROR =			20603;
	/** UAFResponse协议错误 */
	public static final int CLI_PROTOCOL =				20601;
	/** 客户端代码出现，理论上应该不会出现的情况 */
	public static final int CLI_UNKNOWN =				20600;
	
	/** Authenticator Response数据为null或长度为0 */
	public static final int BIO_NULL_RESULT = 			20599;
	
	/** Your app is asking for Fingerprint permission but not declare it in the manifest */
	public static final int BIO_FINGER_PERMISSION_DENIED = 	20501;
	/** The device has no fingerprint hardware */
	public static final int BIO_FINGER_NO_HARDWARE = 	20502;
	/** Keyguard is not secured for fingerprint operation */
	public static final int BIO_FINGER_NO_KEYGUARD = 	20503;
	/** No fingerprint is enrolled */
	public static final int BIO_FINGER_NO_ENROLL = 		20504;
	/** Security Exception for Secret Key operations */
	public static final int BIO_FINGER_SECURITY_EXCEPTION = 20505;
	/** User canceled Finger fido dialog. */
	public static final int BIO_USER_CANCELED = 		20500;
	
	/** Permission denied inside the Bio service */
	public static final int BIO_PERMISSION_DENIED = 	20506;
	/** The device has no hardware for bio authentication operation */
	public static final int BIO_NO_HARDWARE = 			20507;
	/** Keyguard is not secured for bio authentication operation */
	public static final int BIO_NO_KEYGUARD = 			20508;
	/** App has bad arguments to finish Bio authentication operation */
	public static final int BIO_ILLEGAL_ARGS = 			20509;
	
	/** 用户显式退出 */
	public static final int BIO_DEVLOCK_USER_CANCELED = 20511;
	/** Device has no secure keyguard */
	public static final int BIO_DEVLOCK_NO_KEYGUARD = 	20510;
	/** Device lock authentication failed. */
	public static final int BIO_DEVLOCK_AUTH_FAIL = 	20512;
	/** FidoMobile Client Internal Error Base Code */
	public static final int BIO_SYSTEM_ERROR_BASE =		20550;
	/** App canceled the operation */
	public static final int BIO_SYS_APP_CANCEL =		20555;
	
	/** Keyguard没有设置安全锁 */
	public static final int TOKEN_KeyguardNotSescure = 20401;
	
	/** 生成本地密钥失败 */
	public static final int TOKEN_AES_GenKeyException = 20402;
	/** 本地密钥读取失败 */
	public static final int TOKEN_AES_LoadKeyException = 20403;
	/** 本地密钥导入失败 */
	public static final int TOKEN_AES_ImportKeyException = 20404;
	/** 通过别名找不到本地密钥 */
	public static final int TOKEN_AES_KeyNotFound = 20405;
	/** 删除本地密钥失败 */
	public static final int TOKEN_AES_DelKeyException = 20406;
	/** 加密密钥无效(密钥被重置) */
	public static final int TOKEN_AES_ENC_KeyInvalidatedException = 20407;
	/** 加密失败 */
	public static final int TOKEN_AES_ENC_GeneralException = 20408;
	/** 解密密钥无效(密钥被重置) */
	public static final int TOKEN_AES_DEC_KeyInvalidatedException = 20409;
	/** 解密失败(填充错误) */
	public static final int TOKEN_AES_DEC_BadPaddingException = 20410;
	/** 解密失败 */
	public static final int TOKEN_AES_DEC_GeneralException = 20411;
	
	/** 生成EC密钥失败 */
	public static final int TOKEN_EC_GenKeyException = 20420;
	/** 读取EC密钥失败 */
	public static final int TOKEN_EC_LoadKeyException = 20421;
	/** 找不到EC密钥 */
	public static final int TOKEN_EC_KeyNotFound = 20422;
	/** 生成签名失败 */
	public static final int TOKEN_EC_GenSignatureException = 20423;
	/** 签名验证不通过 */
	public static final int TOKEN_EC_VerifySignatureFailed = 20424;
	/** 签名验证出现异常 */
	public static final int TOKEN_EC_VerifySignatureException = 20425;
	/** 导入验证密钥失败 */
	public static final int TOKEN_ATT_ImportKeyException = 20426;
	/** JNI 导入验证密钥失败 */
	public static final int TOKEN_ATT_ImportKeyExceptionJni = 20427;
	
	
	/** SecureBox参数出错 */
	public static final int TOKEN_SB_InvalidParam = 20440;
	/** SecureBox保存失败 */
	public static final int TOKEN_SB_SaveException = 20441;
	/** SecureBox读取失败 */
	public static final int TOKEN_SB_ReadException = 20442;
	/** SecureBox找不到对象 */
	public static final int TOKEN_SB_ObjectNotFound = 20443;
	
	
	/** License格式错误 */
	public static final int LICENSE_FORMAT_ERROR = 		20701;
	/** License码（身份标识码错误） */
	public static final int LICENSE_CODE_INVALID = 		20702;
	/** 服务器传递的参数不对 */
	public static final int LICENSE_SERVER_BAD_PARAM = 	20703;
	/** License验证失败 */
	public static final int LICENSE_SERVER_BAD_SIGN = 	20704;
	
	
}
