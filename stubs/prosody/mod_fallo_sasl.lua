-- A refused login as the app's Smack 4.0.7 can read it: it names a SASL failure after the last
-- child of <failure/>, so the <text/> that Prosody adds after the condition (not-authorized...)
-- would hide the condition. The text is left out of the failure that follows the event.
module:hook("authentication-failure", function(event)
	local session = event.session;
	local send = session.send;
	session.send = function(stanza)
		session.send = send;
		if stanza.name == "failure" then
			stanza:maptags(function(tag) if tag.name ~= "text" then return tag; end end);
		end
		return send(stanza);
	end;
end);
