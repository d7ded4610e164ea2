package com.velletix.com.view;

/**
 * 
 * @Description:   密码编辑框的四种格式
 * 
 */
public enum PasswordType {
    /**
     * 数字型
     */
    NUMBER,
    /**
     * 密文型
     */
    TEXT,
    /**
     * 明文型
     */
    TEXTVISIBLE,
    /**
     * 网页类型
     */
    TEXTWEB
}
