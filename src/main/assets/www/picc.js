// 服务端页面经 /app/ 加载的脚本：Java 端调用的页面函数
function showmsg(text) {
	var m = document.getElementById('msg');
	if (m) m.innerHTML = text;
}

function pageReady(flag) {
	if (window.piccjs) piccjs.loaded();
}

var picc = {
	backpage: function () {
		if (history.length > 1) history.back();
		else piccjs.moveBack();
	},
	msgShow: function (ct_id, taskid) {
		showmsg('新消息：任务 ' + taskid);
	},
	unread: function (n) {
		var e = document.getElementById('unread');
		if (e) e.innerHTML = n;
	},
	unreadTask: function (n) {
		var e = document.getElementById('unreadTask');
		if (e) e.innerHTML = n;
	},
	reload: function () {
		location.reload();
	},
	tip: function (sumpremium) {
		showmsg('保费合计：' + sumpremium);
	},
	// 打开功能：type 为 picc.picmenu 时继续处理 uuid 的离线照片
	showfun: function (id, url, title, type, safe, a, b, uuid) {
		if (type == 'picc.picmenu') {
			piccjs.uploadPicture({single: false, safe: safe, uuid: uuid, type: type, success: function (r) {
				showmsg(title + '：' + r);
			}});
		} else if (url) {
			location.href = url;
		}
	}
};
