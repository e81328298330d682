package com.milelio.ebook.logic.model.store;

//流水账实体类
public class AccountListItem {
	//操作类型（1 赠送e币 2 免费赠送书籍 3 充值书币 4 书籍购买 ）
	public String      opt_type         ;
	//数额
	public String      amount           ;
	//结余
	public String      balance          ;
	//书籍逻辑id
	public String      amount_type      ;
	//消费时间
	public String      consume_date     ;
	//消费类型
	public String      consume_type     ;
	//备注
	public String      memo             ;
}
