/*
 * Serializable code-and-name pair for one selectable language.
 */
package cn.com.garrolix.oneapps.common.network.model;

import java.io.Serializable;

/**
 * 语言
 */
public class Language implements Serializable {

    public String code;

    public String name;
}
