-- Last activity (XEP-0012) for the app's users, who never subscribe to each other's presence:
-- Prosody's mod_lastactivity answers only subscribed contacts. This one answers any user of the
-- host: 0 seconds while the user has a session, else the seconds since the last logout.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

module:add_feature("jabber:iq:last");

local map = {};

module:hook("pre-presence/bare", function(event)
	local stanza = event.stanza;
	if not(stanza.attr.to) and stanza.attr.type == "unavailable" then
		map[event.origin.username] = { s = stanza:get_child_text("status"); t = os.time() };
	end
end, 10);

module:hook("resource-unbind", function(event)
	map[event.session.username] = { t = os.time() };
end);

module:hook("iq-get/bare/jabber:iq:last:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local username = jid_split(stanza.attr.to) or origin.username;
	local user = prosody.hosts[module.host].sessions[username];
	local seconds, text = "0", "";
	if not (user and next(user.sessions)) and map[username] then
		seconds = string.format("%d", os.difftime(os.time(), map[username].t));
		text = map[username].s;
	end
	origin.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:last", seconds = seconds }):text(text));
	return true;
end);
