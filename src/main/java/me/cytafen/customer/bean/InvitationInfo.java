/*
 * Carries the content of an invite-a-friend offer: title, body text, picture URL and two money
 * amounts, one for the inviting user and one for the invited user. It has only getters and setters
 * and does no checking, so amounts may be zero or negative, and a string that was never set stays
 * null.
 */
package me.cytafen.customer.bean;

import java.io.Serializable;

public class InvitationInfo implements Serializable{
    private String invite_title;//邀请标题
    private String invite_content;//邀请内容
    private double inviter_money;//邀请人金额
    private double invitee_money;//被邀请人金额
    private String invite_pic;//邀请好友图片url

    public String getInvite_pic() {
        return invite_pic;
    }

    public void setInvite_pic(String invite_pic) {
        this.invite_pic = invite_pic;
    }

    public double getInvitee_money() {
        return invitee_money;
    }

    public void setInvitee_money(double invitee_money) {
        this.invitee_money = invitee_money;
    }

    public double getInviter_money() {
        return inviter_money;
    }

    public void setInviter_money(double inviter_money) {
        this.inviter_money = inviter_money;
    }

    public String getInvite_content() {
        return invite_content;
    }

    public void setInvite_content(String invite_content) {
        this.invite_content = invite_content;
    }

    public String getInvite_title() {
        return invite_title;
    }

    public void setInvite_title(String invite_title) {
        this.invite_title = invite_title;
    }
}
