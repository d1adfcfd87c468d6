// Local Parse backend of the app: the settings the app's strings back4app_app_id,
// back4app_client_key and back4app_server_url point at (http://127.0.0.1:1337/parse/).
const fs = require('fs');
const path = require('path');

// Runs in var/: parse-server writes its logs to ./logs, the files adapter keeps images in ./files.
const dataDir = path.join(__dirname, 'var');
fs.mkdirSync(dataDir, { recursive: true });
process.chdir(dataDir);

// package.json pins router to 2.2.0: with router 2.3.0, parse-server 9.10.0 answers every batch
// request (ParseObject.saveAll/deleteAll, as Settings deletes an account's findings) with an error.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const MailStandIn = require('./mail-stand-in');
const serverURL = 'http://127.0.0.1:1337/parse';

ParseServer.startApp({
  appId: 'mushroomapp',
  clientKey: 'mushroomclientkey',
  masterKey: 'mushroom-local-master-key',
  databaseURI: 'postgres://parse:parse@127.0.0.1:5432/mushroom',
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: new MailStandIn(path.join(dataDir, 'mails.log')),
  appName: 'Mushroom app',
  publicServerURL: serverURL,
  serverURL,
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  // The app creates its classes (Findings, Mushroom_scans, QuizResults, HallOfFame, ForumQuestions,
  // ForumAnswers) from the client, uploads scan images without a login and looks up other users
  // by name (SignupActivity, Settings).
  allowClientClassCreation: true,
  fileUpload: { enableForPublic: true },
  enforcePrivateUsers: false,
}).catch(e => {
  console.error(e);
  process.exit(1);
});
