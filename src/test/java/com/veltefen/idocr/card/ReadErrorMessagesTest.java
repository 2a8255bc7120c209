/*
 * Checks ReadErrorMessages.errorMessage's code-to-text mapping, including codes that map to an
 * empty text. Unknown codes get a fallback text. It also checks that AppConfig.showUnsupportedHint
 * controls the text for -93003.
 */
package com.veltefen.idocr.card;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadErrorMessagesTest {
    @After
    public void tearDown() {
        // The flag is static, so it is switched off again for later tests.
        AppConfig.showUnsupportedHint = false;
    }

    @Test
    public void errorMessageMapsCodes() {
        assertEquals("请使用正确的证件读取", ReadErrorMessages.errorMessage(-93002));
        assertEquals("输入参数错误，请对照开发文档，检查所填写参数", ReadErrorMessages.errorMessage(-13009));
        assertEquals("", ReadErrorMessages.errorMessage(-99012));
        // 12345 has no entry, so the general fallback text is expected.
        assertEquals("读卡失败，可根据错误码查看错误码文档查看具体错误信息。", ReadErrorMessages.errorMessage(12345));
    }

    @Test
    public void unsupportedHintIsShownOnlyWhenAsked() {
        // With the flag off, -93003 yields an empty text.
        assertEquals("", ReadErrorMessages.errorMessage(-93003));
        AppConfig.showUnsupportedHint = true;
        assertEquals("未寻到证件，如反复贴卡后一直寻不到证件，可联系客户经理确认设备软件是否支持", ReadErrorMessages.errorMessage(-93003));
    }
}
