package com.welvitro.virtservercli.options;

import org.apache.commons.cli.HelpFormatter;

// every option is rendered through renderWrappedText, so each description is followed by an empty line
public class NewLineAfterDescHelpFormatter extends HelpFormatter {

    @Override
    protected StringBuffer renderWrappedText(StringBuffer sb, int width, int nextLineTabStop, String text) {
        return super.renderWrappedText(sb, width, nextLineTabStop, text).append(getNewLine());
    }
}
