// Stand-in for Google's native ad templates' NativeTemplateStyle (the templates are not served
// here): an empty style made with new NativeTemplateStyle.Builder().build().
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {

    private NativeTemplateStyle() {
    }

    public static class Builder {
        public Builder() {
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
