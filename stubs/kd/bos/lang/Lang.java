// Stand-in for the host platform: the languages of the user interface.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
