/*
 * Converts a member reply from the server into a serializable object and back into JSON text.
 * parse copies the member's name and id number, the ID card front's name and number, the recommend
 * index and the item check states, and leaves each absent section null. toJSONText writes the uid
 * plus only the sections that are not null, so the text mirrors what parse found.
 * AuthImplActivityHelper parses REGISTER's reply with the client user id, and
 * APIInternelResultHelper.successed hands back this text.
 */
package com.zx.android.api.data;

import apphi.framework.android.utils.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A registered member as the server details it: {member, idcard, recommend, checkStatus}. Its JSON
 * text, made from the fields as they stand, is what the success result hands back.
 */
public class MemberDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Member implements Serializable {
		private static final long serialVersionUID = 1L;
		public String memberName;
		public String idcard;
	}

	/** index: 0 processing, 1 something to take again or manual review, 2 and 3 passed, -1 refused. */
	public static class Recommend implements Serializable {
		private static final long serialVersionUID = 1L;
		public int index;
	}

	private String uid;
	private Member member;
	private IDCard idcard;
	private Recommend recommend;
	private ItemsCheckStatus itemsCheckStatus;

	/**
	 * Missing parts stay null; an idcard object gives front name and number when it holds a front.
	 */
	public static MemberDetail parse(String uid, JSONObject jo) {
		// A null reply gives a null detail, and register reports that as a failed submit.
		if (jo == null) return null;
		MemberDetail md = new MemberDetail();
		md.uid = uid;
		JSONObject jo_member = JSONUtils.getJSONObject(jo, "member");
		if (jo_member != null) {
			md.member = new Member();
			md.member.memberName = JSONUtils.getString(jo_member, "memberName");
			md.member.idcard = JSONUtils.getString(jo_member, "idcard");
		}
		// Only the front side is read, and any back side in the reply is dropped. No IDCard is
		// created without a front, so idcard and idcard.front are both set or both null after
		// parse.
		JSONObject jo_front = JSONUtils.getJSONObject(JSONUtils.getJSONObject(jo, "idcard"), "front");
		if (jo_front != null) {
			md.idcard = new IDCard();
			md.idcard.front = new IDCard.FRONT();
			md.idcard.front.name = JSONUtils.getString(jo_front, "name");
			md.idcard.front.number = JSONUtils.getString(jo_front, "number");
		}
		JSONObject jo_recommend = JSONUtils.getJSONObject(jo, "recommend");
		if (jo_recommend != null) {
			md.recommend = new Recommend();
			// The index is kept as an int, so toJSONText writes it back as a number, not a string.
			md.recommend.index = JSONUtils.getInt(jo_recommend, "index");
		}
		JSONObject jo_status = JSONUtils.getJSONObject(jo, "checkStatus");
		if (jo_status != null) {
			md.itemsCheckStatus = ItemsCheckStatus.parse(jo_status);
		}
		return md;
	}

	public String getUid() {
		return uid;
	}

	public Member getMember() {
		return member;
	}

	public IDCard getIdcard() {
		return idcard;
	}

	public Recommend getRecommend() {
		return recommend;
	}

	public ItemsCheckStatus getItemsCheckStatus() {
		return itemsCheckStatus;
	}

	/**
	 * The uid is written in every case. Each other section appears only when its field is set. For
	 * example, a reply holding only member gives an object with the keys uid and member, printed
	 * in JSONObject's own key order.
	 */
	public String toJSONText() {
		JSONObject jo = new JSONObject();
		JSONUtils.put(jo, "uid", uid);
		if (member != null) {
			JSONObject jo_member = new JSONObject();
			JSONUtils.put(jo_member, "memberName", member.memberName);
			JSONUtils.put(jo_member, "idcard", member.idcard);
			JSONUtils.put(jo, "member", jo_member);
		}
		// front is checked as well because a caller could set idcard without a front; parse never
		// does that.
		if (idcard != null && idcard.front != null) {
			JSONObject jo_front = new JSONObject();
			JSONUtils.put(jo_front, "name", idcard.front.name);
			JSONUtils.put(jo_front, "number", idcard.front.number);
			JSONObject jo_idcard = new JSONObject();
			JSONUtils.put(jo_idcard, "front", jo_front);
			JSONUtils.put(jo, "idcard", jo_idcard);
		}
		if (recommend != null) {
			JSONObject jo_recommend = new JSONObject();
			JSONUtils.put(jo_recommend, "index", recommend.index);
			JSONUtils.put(jo, "recommend", jo_recommend);
		}
		if (itemsCheckStatus != null) {
			JSONObject jo_status = new JSONObject();
			JSONUtils.put(jo_status, "idcardFront", itemsCheckStatus.idcardFront);
			JSONUtils.put(jo_status, "idcardBack", itemsCheckStatus.idcardBack);
			JSONUtils.put(jo_status, "video", itemsCheckStatus.video);
			JSONUtils.put(jo, "checkStatus", jo_status);
		}
		return jo.toString();
	}
}
