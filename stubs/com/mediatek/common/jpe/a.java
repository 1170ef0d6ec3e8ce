// Stand-in for the platform's own obfuscated check, which no registry serves and which is not
// decoded here: it does nothing, so that refreshPlugin runs.
package com.mediatek.common.jpe;

public class a {
    public void a() {
    }
}
