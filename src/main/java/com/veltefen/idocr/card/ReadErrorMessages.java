package com.veltefen.idocr.card;

import obfuse.NPStringFog;

public class ReadErrorMessages {

    /** Maps a card-reading error code to the message shown to the user. */
    public static String errorMessage(int reSult) {
        if (reSult == -1) {
            return "读卡时请勿移动，请将证件对准NFC区域重新读取";
        }
        if (reSult == -13002) {
            return "";
        }
        if (reSult == -13003) {
            return "获取到的客户ID无效，请填写正确的CID或APPID";
        }
        if (reSult == -56001) {
            return "手动中断读卡，请重试";
        }
        if (reSult == -13001) {
            return "未获取到客户ID,请填写正确的Cid或Appid";
        }
        if (reSult == -13007) {
            return "";
        }
        if (reSult == -13008 || reSult == -13009) {
            return "输入参数错误，请对照开发文档，检查所填写参数";
        }
        if (reSult == -13011) {
            return "";
        }
        if (reSult == -13012) {
            return "读取错误，多次尝试无法使用建议联系客服人员";
        }
        if (reSult == -13013) {
            return "获取到的客户ID无效，请填写正确的CID或APPID";
        }
        if (reSult == -13014) {
            return "";
        }
        if (reSult == -13015) {
            return NPStringFog.decode("");
        }
        if (reSult == -20001) {
            return "";
        }
        if (reSult == -20002) {
            return "";
        }
        if (reSult == -20003) {
            return "";
        }
        if (reSult == -20004) {
            return "";
        }
        if (reSult == -20005) {
            return "";
        }
        if (reSult == -22003) {
            return "";
        }
        if (reSult == -23001) {
            return "请确认提供的应用服务端地址正确";
        }
        if (reSult == -31001) {
            return "";
        }
        if (reSult == -31006) {
            return "";
        }
        if (reSult == -33001) {
            return "";
        }
        if (reSult == -33003 || reSult == -33004) {
            return "";
        }
        if (reSult == -35001) {
            return "";
        }
        if (reSult == -35002) {
            return "活体鉴权失败，对照开发文档，检查所填写参数";
        }
        if (reSult == -35003) {
            return "";
        }
        if (reSult == -35004) {
            return "";
        }
        if (reSult == -35005) {
            return "未获得服务端数据，请重试，如多次尝试无法使用请联系客服";
        }
        if (reSult == -35006) {
            return "服务端数据不正确，请重试，如多次尝试无法使用请联系客服";
        }
        if (reSult == -35007) {
            return "后台指令执行失败，请重试，如多次尝试无法使用请联系客服";
        }
        if (reSult == -35008) {
            return "签名验证失败，请重试，如多次尝试无法使用请联系客服";
        }
        if (reSult == -35009) {
            return "";
        }
        if (reSult == -36001) {
            return "调试错误，请应用对照开发文档进行检查";
        }
        if (reSult == -43003) {
            return "未获取到电子证照个人信息，如多次尝试无法使用请联系客服";
        }
        if (reSult == -45001) {
            return "";
        }
        if (reSult == -45002) {
            return NPStringFog.decode("");
        }
        if (reSult == -45003) {
            return NPStringFog.decode("");
        }
        if (reSult == -53001) {
            return "旅行证件读取异常，请核对三要素是否正确";
        }
        if (reSult == -53002) {
            return NPStringFog.decode("");
        }
        if (reSult == -53006 || reSult == -53007 || reSult == -53009 || reSult == -53010 || reSult == -53011 || reSult == -53020 || reSult == -53030 || reSult == -53032 || reSult == -53033) {
            return "";
        }
        if (reSult == -53031) {
            return "蓝牙对象初始化异常，可重新调用初始化";
        }
        if (reSult == -53034) {
            return "";
        }
        if (reSult == -53035) {
            return "检查电量是否充足，可重新读卡尝试";
        }
        if (reSult == -53036) {
            return "请连接蓝牙读卡器在进行读卡";
        }
        if (reSult == -53037) {
            return "不支持此设备，请使用实证服务提供的读卡器";
        }
        if (reSult == -53038) {
            return "检查设备是否已经被连接，重启设备后尝试";
        }
        if (reSult == -54001 || reSult == -54002 || reSult == -54005 || reSult == -54006) {
            return NPStringFog.decode("");
        } else if (reSult == -54003) {
            return "请重试，如多次尝试无法使用请联系客服";
        } else if (reSult == -54004) {
            return "";
        } else if (reSult == -91001) {
            return "";
        } else if (reSult == -91005) {
            return "";
        } else if (reSult == -91006) {
            return "";
        } else if (reSult == -91007) {
            return "请重试，如多次尝试无法使用请联系客服";
        } else if (reSult == -93001) {
            return "读取超时，请确保网络环境正常或读取时请勿移动卡片";
        } else if (reSult == -93002) {
            return "请使用正确的证件读取";
        } else if (reSult == -93003) {
            if (AppConfig.showUnsupportedHint) {
                return "未寻到证件，如反复贴卡后一直寻不到证件，可联系客户经理确认设备软件是否支持";
            }
            return "";
        } else if (reSult == -93004) {
            return "";
        } else if (reSult == -93005) {
            return "";
        } else if (reSult == -93006) {
            return "";
        } else if (reSult == -93007) {
            return "读卡器不具备相应功能";
        } else if (reSult == -93008) {
            return "此设备不支持当前功能，请咨询客服";
        } else if (reSult == -99001 || reSult == -99002) {
            return "请重试，如多次尝试无法使用请联系客服";
        } else if (reSult == -99008) {
            return "";
        } else if (reSult == -99009) {
            return "设备未授权或已过期，请联系客服";
        } else if (reSult == -99011) {
            return "";
        } else if (reSult == -99012) {
            return "";
        } else if (reSult == -95001) {
            return "";
        } else if (reSult == -13005) {
            return "不合法的请求类型";
        } else if (reSult == -99014) {
            return "自定义SN未启用，请联系客服";
        } else if (reSult == -99013) {
            return "读卡超过次数限制";
        } else if (reSult == -31003) {
            return "";
        } else if (reSult == -16206) {
            return "应用没有权限识读14周岁以下证件";
        } else if (reSult == -35012) {
            return "当前手机型号未设置贴卡位置，请使用默认位置";
        }

        return "读卡失败，可根据错误码查看错误码文档查看具体错误信息。";
    }
}
