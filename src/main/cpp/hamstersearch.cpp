// hamstersearch: the native side of LocalSearch.execute. Opens (or creates) a library's SQLite
// database, runs the given statements one after another with the input bound to each statement's
// parameters, and returns the rows that they select as a JSON array of objects, or "!" and the
// error's message.
//
// Documents are indexed with the "hamster" FTS5 tokenizer, which needs no dictionary: Latin words
// (lower-cased) and single CJK characters. Given a dictionary folder (only "find" gets one), the SQL
// function jieba_query(text) segments a query into words with jieba and makes each word an FTS5
// phrase of its tokens, so that "北京" matches the adjacent characters 北 and 京 and not 北 alone.
#include <jni.h>
#include <sqlite3.h>

#include <cstring>
#include <map>
#include <memory>
#include <string>
#include <vector>

#include "cppjieba/Jieba.hpp"

namespace {

bool cjk(unsigned c) {
  return (c >= 0x3040 && c <= 0x30FF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) ||
         (c >= 0xAC00 && c <= 0xD7AF) || (c >= 0xF900 && c <= 0xFAFF) || (c >= 0x20000 && c <= 0x2FFFF);
}

bool separator(unsigned c) {
  if (c < 0x80) return !((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
  return (c >= 0x2000 && c <= 0x206F) || (c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFF0F) ||
         (c >= 0xFF1A && c <= 0xFF20) || (c >= 0xFF3B && c <= 0xFF40) || (c >= 0xFF5B && c <= 0xFF65);
}

// Calls token(text, start, end) for each token of text: a run of word characters, or one CJK character.
template <typename Token>
int tokenize(const char *text, int size, Token token) {
  std::string word;
  int start = 0;
  for (int i = 0; i < size;) {
    unsigned char lead = text[i];
    int length = lead < 0x80 ? 1 : lead < 0xE0 ? 2 : lead < 0xF0 ? 3 : 4;
    if (i + length > size) length = size - i;
    unsigned c = length == 1 ? lead : lead & (0x3F >> (length - 1));
    for (int k = 1; k < length; k++) c = (c << 6) | (text[i + k] & 0x3F);
    bool single = cjk(c), split = single || separator(c);
    if (split && !word.empty()) {
      if (int rc = token(word, start, i)) return rc;
      word.clear();
    }
    if (single) {
      if (int rc = token(std::string(text + i, length), i, i + length)) return rc;
    } else if (!split) {
      if (word.empty()) start = i;
      if (c < 0x80) word += static_cast<char>(c >= 'A' && c <= 'Z' ? c + 32 : c);
      else word.append(text + i, length);
    }
    i += length;
  }
  return word.empty() ? SQLITE_OK : token(word, start, size);
}

int create_tokenizer(void *, const char **, int, Fts5Tokenizer **tokenizer) {
  static int instance;
  *tokenizer = reinterpret_cast<Fts5Tokenizer *>(&instance);
  return SQLITE_OK;
}

void delete_tokenizer(Fts5Tokenizer *) {}

int run_tokenizer(Fts5Tokenizer *, void *context, int, const char *text, int size,
                  int (*emit)(void *, int, const char *, int, int, int)) {
  return tokenize(text, size, [&](const std::string &token, int start, int end) {
    return emit(context, 0, token.data(), static_cast<int>(token.size()), start, end);
  });
}

int register_tokenizer(sqlite3 *db) {
  fts5_api *api = nullptr;
  sqlite3_stmt *statement = nullptr;
  if (sqlite3_prepare_v2(db, "SELECT fts5(?1)", -1, &statement, nullptr) != SQLITE_OK) return SQLITE_ERROR;
  sqlite3_bind_pointer(statement, 1, &api, "fts5_api_ptr", nullptr);
  sqlite3_step(statement);
  sqlite3_finalize(statement);
  if (api == nullptr) return SQLITE_ERROR;
  static fts5_tokenizer tokenizer = {create_tokenizer, delete_tokenizer, run_tokenizer};
  return api->xCreateTokenizer(api, "hamster", nullptr, &tokenizer, nullptr);
}

// One jieba per dictionary folder, loaded on first use and kept for the process.
cppjieba::Jieba &jieba(const std::string &folder) {
  static std::map<std::string, std::unique_ptr<cppjieba::Jieba>> loaded;
  auto &entry = loaded[folder];
  if (!entry) {
    entry.reset(new cppjieba::Jieba(folder + "/jieba.dict.utf8", folder + "/hmm_model.utf8", folder + "/user.dict.utf8",
                                    folder + "/idf.utf8", folder + "/stop_words.utf8"));
  }
  return *entry;
}

void jieba_query(sqlite3_context *context, int, sqlite3_value **arguments) {
  const char *text = reinterpret_cast<const char *>(sqlite3_value_text(arguments[0]));
  if (text == nullptr) return sqlite3_result_null(context);
  std::vector<std::string> words;
  static_cast<cppjieba::Jieba *>(sqlite3_user_data(context))->Cut(text, words, true);
  std::string query;
  for (const auto &word : words) {
    std::string phrase;
    tokenize(word.data(), static_cast<int>(word.size()), [&](const std::string &token, int, int) {
      phrase += (phrase.empty() ? "" : " ") + token;
      return SQLITE_OK;
    });
    if (!phrase.empty()) query += (query.empty() ? "\"" : " \"") + phrase + "\"";
  }
  if (query.empty()) return sqlite3_result_null(context);
  sqlite3_result_text(context, query.c_str(), -1, SQLITE_TRANSIENT);
}

void append_json_string(std::string &out, const char *text) {
  out += '"';
  for (const unsigned char *p = reinterpret_cast<const unsigned char *>(text); *p; p++) {
    if (*p == '"' || *p == '\\') {
      out += '\\';
      out += static_cast<char>(*p);
    } else if (*p < 0x20) {
      char escape[8];
      snprintf(escape, sizeof escape, "\\u%04x", *p);
      out += escape;
    } else {
      out += static_cast<char>(*p);
    }
  }
  out += '"';
}

// Runs each statement of sql with input bound to its parameters; the rows go to out as JSON.
int run(sqlite3 *db, const std::string &sql, const std::string &input, std::string &out) {
  out = "[";
  bool first = true;
  const char *tail = sql.c_str();
  while (*tail) {
    sqlite3_stmt *statement = nullptr;
    if (sqlite3_prepare_v2(db, tail, -1, &statement, &tail) != SQLITE_OK) return SQLITE_ERROR;
    if (statement == nullptr) continue;  // white space or a lone ';'
    for (int i = 1; i <= sqlite3_bind_parameter_count(statement); i++) {
      sqlite3_bind_text(statement, i, input.data(), static_cast<int>(input.size()), SQLITE_STATIC);
    }
    int rc;
    while ((rc = sqlite3_step(statement)) == SQLITE_ROW) {
      out += first ? "{" : ",{";
      first = false;
      for (int column = 0; column < sqlite3_column_count(statement); column++) {
        if (column > 0) out += ',';
        append_json_string(out, sqlite3_column_name(statement, column));
        out += ':';
        switch (sqlite3_column_type(statement, column)) {
          case SQLITE_NULL: out += "null"; break;
          case SQLITE_INTEGER: out += std::to_string(sqlite3_column_int64(statement, column)); break;
          case SQLITE_FLOAT: {
            char number[32];
            snprintf(number, sizeof number, "%.17g", sqlite3_column_double(statement, column));
            out += number;
            break;
          }
          default: append_json_string(out, reinterpret_cast<const char *>(sqlite3_column_text(statement, column)));
        }
      }
      out += '}';
    }
    sqlite3_finalize(statement);
    if (rc != SQLITE_DONE) return rc;
  }
  out += ']';
  return SQLITE_OK;
}

std::string bytes(JNIEnv *env, jbyteArray array) {
  std::string value(env->GetArrayLength(array), '\0');
  env->GetByteArrayRegion(array, 0, static_cast<jsize>(value.size()), reinterpret_cast<jbyte *>(&value[0]));
  return value;
}

std::string execute(const std::string &database, const std::string &dictionary, const std::string &sql,
                    const std::string &input) {
  sqlite3 *db = nullptr;
  std::string out;
  int rc = sqlite3_open_v2(database.c_str(), &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, nullptr);
  if (rc == SQLITE_OK) rc = register_tokenizer(db);
  if (rc == SQLITE_OK && !dictionary.empty()) {
    rc = sqlite3_create_function(db, "jieba_query", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, &jieba(dictionary),
                                 jieba_query, nullptr, nullptr);
  }
  if (rc == SQLITE_OK) rc = run(db, sql, input, out);
  if (rc != SQLITE_OK) {
    out = std::string("!") + (db ? sqlite3_errmsg(db) : "Cannot open the search database");
    if (db && !sqlite3_get_autocommit(db)) sqlite3_exec(db, "ROLLBACK", nullptr, nullptr, nullptr);
  }
  sqlite3_close_v2(db);
  return out;
}

}  // namespace

extern "C" JNIEXPORT jbyteArray JNICALL Java_com_solvara_solvara_1mobile_LocalSearch_execute(
    JNIEnv *env, jobject, jbyteArray database, jbyteArray dictionary, jbyteArray sql, jbyteArray input) {
  std::string result = execute(bytes(env, database), bytes(env, dictionary), bytes(env, sql), bytes(env, input));
  jbyteArray array = env->NewByteArray(static_cast<jsize>(result.size()));
  env->SetByteArrayRegion(array, 0, static_cast<jsize>(result.size()), reinterpret_cast<const jbyte *>(result.data()));
  return array;
}
