/*
 * Holds the registration response, whose only field is a phone string.
 */
package com.velletix.com.model;

/**
 * 注册的返回实体，后台仅仅返回个电话
 * */
public class RegisterReponseModel {

	public String phone;
}
