/*
 * Translates a numeric card-reading error code into the message shown to the user. It returns a
 * fixed Chinese literal, the result of NPStringFog.decode, or a generic fallback. The single
 * static method keeps no state. One message depends on the static AppConfig.showUnsupportedHint
 * flag, which is read at call time.
 */
package com.veltefen.idocr.card;

import obfuse.NPStringFog;

/**
 * Has no fields and only a static member, so callers use it without creating an instance.
 */
public class ReadErrorMessages {

    /** Maps a card-reading error code to the message shown to the user. */
    public static String errorMessage(int code) {
        // Compares the code against each known value in a fixed sequence and returns on the first
        // match. Every branch returns, so no check runs after a match, and a value listed twice
        // would only ever yield its first message.
        if (code == -1) {
            return "读卡时请勿移动，请将证件对准NFC区域重新读取";
        }
        if (code == -13002) {
            return "";
        }
        if (code == -13003) {
            return "获取到的客户ID无效，请填写正确的CID或APPID";
        }
        if (code == -56001) {
            return "手动中断读卡，请重试";
        }
        if (code == -13001) {
            return "未获取到客户ID,请填写正确的Cid或Appid";
        }
        if (code == -13007) {
            return "";
        }
        // Grouped codes such as -13008 and -13009 share one message. Separate codes like -13003
        // and -13013 also return identical text, so the message alone does not identify the code.
        if (code == -13008 || code == -13009) {
            return "输入参数错误，请对照开发文档，检查所填写参数";
        }
        if (code == -13011) {
            return "";
        }
        if (code == -13012) {
            return "读取错误，多次尝试无法使用建议联系客服人员";
        }
        if (code == -13013) {
            return "获取到的客户ID无效，请填写正确的CID或APPID";
        }
        if (code == -13014) {
            return "";
        }
        if (code == -13015) {
            // A few branches return whatever NPStringFog.decode yields instead of a literal, so
            // their text is decided by that call.
            return NPStringFog.decode("");
        }
        if (code == -20001) {
            return "";
        }
        if (code == -20002) {
            return "";
        }
        if (code == -20003) {
            return "";
        }
        if (code == -20004) {
            return "";
        }
        if (code == -20005) {
            return "";
        }
        if (code == -22003) {
            return "";
        }
        if (code == -23001) {
            return "请确认提供的应用服务端地址正确";
        }
        if (code == -31001) {
            return "";
        }
        if (code == -31006) {
            return "";
        }
        if (code == -33001) {
            return "";
        }
        if (code == -33003 || code == -33004) {
            return "";
        }
        if (code == -35001) {
            return "";
        }
        if (code == -35002) {
            return "活体鉴权失败，对照开发文档，检查所填写参数";
        }
        if (code == -35003) {
            return "";
        }
        if (code == -35004) {
            return "";
        }
        if (code == -35005) {
            return "未获得服务端数据，请重试，如多次尝试无法使用请联系客服";
        }
        if (code == -35006) {
            return "服务端数据不正确，请重试，如多次尝试无法使用请联系客服";
        }
        if (code == -35007) {
            return "后台指令执行失败，请重试，如多次尝试无法使用请联系客服";
        }
        if (code == -35008) {
            return "签名验证失败，请重试，如多次尝试无法使用请联系客服";
        }
        if (code == -35009) {
            return "";
        }
        if (code == -36001) {
            return "调试错误，请应用对照开发文档进行检查";
        }
        if (code == -43003) {
            return "未获取到电子证照个人信息，如多次尝试无法使用请联系客服";
        }
        if (code == -45001) {
            return "";
        }
        if (code == -45002) {
            return NPStringFog.decode("");
        }
        if (code == -45003) {
            return NPStringFog.decode("");
        }
        if (code == -53001) {
            return "旅行证件读取异常，请核对三要素是否正确";
        }
        if (code == -53002) {
            return NPStringFog.decode("");
        }
        // This branch covers nine scattered codes in the -53xxx range. -53031 lies among them but
        // is checked separately just after, so -53030 matches here while -53031 goes on to the
        // Bluetooth initialization message.
        if (code == -53006 || code == -53007 || code == -53009 || code == -53010 || code == -53011 || code == -53020 || code == -53030 || code == -53032 || code == -53033) {
            return "";
        }
        if (code == -53031) {
            return "蓝牙对象初始化异常，可重新调用初始化";
        }
        if (code == -53034) {
            return "";
        }
        if (code == -53035) {
            return "检查电量是否充足，可重新读卡尝试";
        }
        if (code == -53036) {
            return "请连接蓝牙读卡器在进行读卡";
        }
        if (code == -53037) {
            return "不支持此设备，请使用实证服务提供的读卡器";
        }
        if (code == -53038) {
            return "检查设备是否已经被连接，重启设备后尝试";
        }
        // From here the checks form an else-if chain. Because each earlier if returns, the result
        // is the same as with the separate ifs above.
        if (code == -54001 || code == -54002 || code == -54005 || code == -54006) {
            return NPStringFog.decode("");
        } else if (code == -54003) {
            return "请重试，如多次尝试无法使用请联系客服";
        } else if (code == -54004) {
            return "";
        } else if (code == -91001) {
            return "";
        } else if (code == -91005) {
            return "";
        } else if (code == -91006) {
            return "";
        } else if (code == -91007) {
            return "请重试，如多次尝试无法使用请联系客服";
        } else if (code == -93001) {
            return "读取超时，请确保网络环境正常或读取时请勿移动卡片";
        } else if (code == -93002) {
            return "请使用正确的证件读取";
        } else if (code == -93003) {
            // -93003 is the only code whose message depends on configuration. The hint is returned
            // only when AppConfig.showUnsupportedHint is true at call time, otherwise the literal
            // after it.
            if (AppConfig.showUnsupportedHint) {
                return "未寻到证件，如反复贴卡后一直寻不到证件，可联系客户经理确认设备软件是否支持";
            }
            return "";
        } else if (code == -93004) {
            return "";
        } else if (code == -93005) {
            return "";
        } else if (code == -93006) {
            return "";
        } else if (code == -93007) {
            return "读卡器不具备相应功能";
        } else if (code == -93008) {
            return "此设备不支持当前功能，请咨询客服";
        } else if (code == -99001 || code == -99002) {
            return "请重试，如多次尝试无法使用请联系客服";
        } else if (code == -99008) {
            return "";
        } else if (code == -99009) {
            return "设备未授权或已过期，请联系客服";
        } else if (code == -99011) {
            return "";
        } else if (code == -99012) {
            return "";
        } else if (code == -95001) {
            return "";
        } else if (code == -13005) {
            return "不合法的请求类型";
        } else if (code == -99014) {
            return "自定义SN未启用，请联系客服";
        } else if (code == -99013) {
            return "读卡超过次数限制";
        } else if (code == -31003) {
            return "";
        } else if (code == -16206) {
            return "应用没有权限识读14周岁以下证件";
        } else if (code == -35012) {
            return "当前手机型号未设置贴卡位置，请使用默认位置";
        }

        // Any code with no branch, including zero and positive values, gets this generic text
        // pointing to the error-code documentation. For example, errorMessage(-12345) matches
        // nothing and returns here.
        return "读卡失败，可根据错误码查看错误码文档查看具体错误信息。";
    }
}
