// Stand-in for a mail adapter: mail is not sent here. Each mail parse-server would send (password
// reset, email verification) is appended as one JSON line to a file.
const fs = require('fs');
const path = require('path');

class MailStandIn {
  constructor(file) {
    this.file = file;
  }

  sendMail({ to, subject, text }) {
    fs.mkdirSync(path.dirname(this.file), { recursive: true });
    fs.appendFileSync(this.file, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  }
}

module.exports = MailStandIn;
