-- Room owners in the room-configuration form (muc#roomconfig_roomowners, XEP-0045 §10.1.3),
-- which Prosody's form lacks: the app makes every member of a group an owner when it
-- configures the room.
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
