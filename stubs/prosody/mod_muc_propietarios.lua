-- Room owners in the room-configuration form (muc#roomconfig_roomowners, XEP-0045 §10.1.3),
-- which Prosody's form lacks: the app makes every member of a group an owner when it
-- configures the room. The members of a group are its owners, and they get its messages while
-- they aren't in the room too: a copy of type chat from the room, kept offline like any chat.
local st = require "util.stanza";
module:hook("muc-config-form", function(event)
	local owners = {};
	for jid, affiliation in event.room:each_affiliation("owner") do
		table.insert(owners, jid);
	end
	table.insert(event.form, {
		name = "muc#roomconfig_roomowners";
		type = "jid-multi";
		label = "Room owners";
		value = owners;
	});
end, 100-9);

module:hook("muc-config-submitted/muc#roomconfig_roomowners", function(event)
	for _, jid in ipairs(event.value or {}) do
		if event.room:get_affiliation(jid) ~= "owner" then
			event.room:set_affiliation(true, jid, "owner");
			event.status_codes["104"] = true;
		end
	end
end);

module:hook("muc-broadcast-message", function(event)
	local room, stanza = event.room, event.stanza;
	if not stanza:get_child("body") then
		return;
	end
	local presentes = {};
	for _, occupant in room:each_occupant() do
		presentes[occupant.bare_jid] = true;
	end
	for jid in room:each_affiliation("owner") do
		if not presentes[jid] then
			local copia = st.clone(stanza);
			copia.attr.to = jid;
			copia.attr.type = "chat";
			room:route_stanza(copia);
		end
	end
end, 1);

-- A client that keeps one status code per presence (the app's Smack reads the last one) learns
-- that it created the room only if 201 comes last in its own presence.
local room_mt = module:depends("muc").room_mt;
local enruta = room_mt.route_stanza;
function room_mt:route_stanza(stanza)
	local x = stanza.name == "presence" and stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	local creada = x and x:get_child_with_attr("status", nil, "code", "201");
	if creada then
		x:maptags(function(tag) if tag ~= creada then return tag; end end);
		x:add_child(creada);
	end
	return enruta(self, stanza);
end
